package common.events

/**
 * Receives the values of an [Observable] without a lifecycle owner.
 */
fun interface Listener<T> {
    fun onEvent(value: T)
}
