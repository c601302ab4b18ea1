/*
 * Loads the children of one document in the background after setUri and keeps the non-hidden
 * image, video and audio ones in a lock-guarded list that getCount and getItem read. While loading
 * it signals progress on the main thread: notifier is posted when it has no pending value,
 * otherwise loading is posted. Signals are throttled to about one per second, with a final signal
 * after the last child.
 */
package com.valsara.nomedia.activity.folderContent

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import common.events.Observable
import app.storage.CachedDocument
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderContentViewModel(application: Application): AndroidViewModel(application) {
    val loading = Observable<Boolean>()
    private var currentDoc: CachedDocument? = null
    val notifier = Observable<Boolean>()
    private var notifyJob: Job? = null

    /**
     * Guards children, because the loader appends on a background thread while the adapter reads
     * count and items on the main thread.
     */
    private val lock = ReentrantLock()
    @Volatile
    private var children = ArrayList<CachedDocument>()

    fun getCount(): Int {
        lock.withLock {
            return children.size
        }
    }

    fun getItem(index: Int) : CachedDocument {
        lock.withLock {
            return children.get(index)
        }
    }

    /**
     * Posts on the main thread; a pending notifier means a change is already waiting there, so the
     * signal is routed to loading instead.
     */
    private fun notifyT() {
        GlobalScope.launch(Dispatchers.Main) {
            if (!notifier.isPending()) {
                notifier.post(true)
            } else {
                // there is update in progress
                loading.post(true)
            }
        }
    }
    private suspend fun loadChildrenT() {
        // 0 makes the first matching child always call notifyT; later ones at most once a second.
        var lastNotify = 0L
        currentDoc?.forEachChild { curDoc ->
            // skip hidden
            if (curDoc.name?.startsWith(".") == false) {
                val fits = when {
                    curDoc.mimeType?.startsWith("image/") == true -> true
                    curDoc.mimeType?.startsWith("video/") == true -> true
                    curDoc.mimeType?.startsWith("audio/") == true -> true
                    else -> false
                }

                if (fits) {
                    lock.withLock {
                        children.add(curDoc)
                    }
                    // cludge
                    if (System.currentTimeMillis() >= lastNotify) {
                        notifyT()
                        // Stores the earliest time for the next signal, e.g. a signal at 5000 ms
                        // sets 6000, so a child added at 5400 signals nothing and one at 6001
                        // does.
                        lastNotify = System.currentTimeMillis() + 1000
                    }
                }

            }
            true
        }
        // After the last child, notifier is posted if idle, then notifyT sends one more signal so
        // the final count is picked up.
        withContext(Dispatchers.Main) {
            if (!notifier.isPending()) {
                notifier.post(true)
            }
        }
        notifyT()
    }

    /**
     * The model is single-use: a second call throws, and loading starts immediately on
     * GlobalScope.
     */
    fun setUri(doc: CachedDocument) {
        if (currentDoc != null) {
            throw IllegalArgumentException("Model already setup")
        }
        this.currentDoc = doc
        notifyJob = GlobalScope.launch {
            loadChildrenT()
            // Cleared only when loading completes normally.
            notifyJob = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // GlobalScope jobs are not cancelled with the view model, so the loader is stopped here
        // explicitly.
        notifyJob?.cancel()
        notifyJob = null
    }
}
