package common.events

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A value observed by screens through LiveData and by other parts through [register]. [post]
 * delivers every value in order on the main thread, and the latest value stays for observers that
 * come later.
 */
class Observable<T> : MutableLiveData<T> {
    constructor() : super()

    constructor(initial: T) : super(initial)

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var signalled = false

    @Suppress("UNCHECKED_CAST")
    override fun getValue(): T = super.getValue() as T

    /**
     * Sets the value at once on the main thread; from another thread it is queued there.
     */
    fun post(value: T) {
        signalled = true
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value)
        else handler.post { setValue(value) }
    }

    /**
     * True once a value was posted.
     */
    fun isPending(): Boolean = signalled

    /**
     * Observes for as long as the process lives; must be called on the main thread.
     */
    fun register(listener: Listener<T>) {
        observeForever(Observer { listener.onEvent(it) })
    }
}
