package app.common.singleton

/**
 * Holds the one instance of a class built from an argument. The first getInstance call runs
 * onInit with that argument, then the creator; later calls return the same instance.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    /**
     * Runs once, before the creator, with the argument of the first getInstance call.
     */
    open fun onInit(arg: A) {
    }

    fun getInstance(arg: A): T {
        instance?.let { return it }
        synchronized(this) {
            instance?.let { return it }
            onInit(arg)
            return creator(arg).also { instance = it }
        }
    }
}
