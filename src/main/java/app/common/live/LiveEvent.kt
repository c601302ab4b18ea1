package app.common.live

import androidx.lifecycle.Observer

/**
 * An observer that hands each value to a function.
 */
class LiveEvent<T>(private val onValue: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        onValue(value)
    }
}
