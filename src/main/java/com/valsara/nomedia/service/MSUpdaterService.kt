/*
 * A foreground service works through a shared queue of folders, hiding their media from or
 * returning it to the media index. markFolder and unmarkFolder enqueue a root entry, post a queued
 * event and start the service if it is not already running. The service coroutine then peeks at
 * the queue head and collects its media with getFolderMedia, which also appends subfolders. It
 * passes those files to MediaIndexer.index or MediaStoreBatch.renameAndDelete and only then
 * removes the head. Every queue access locks the list itself, and the empty check, stop and launch
 * steps all run on the main thread.
 */
package com.valsara.nomedia.service

import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import app.folder.tree.DocumentFolder
import app.storage.CachedDocument
import app.common.prefs.PreferenceUtil
import common.events.Observable
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MSUpdaterService : Service() {
    /**
     * Guards startUpdater and stopUpdater against running twice; a second start command throws
     * rather than launching a second worker loop.
     */
    private var started = false
    private lateinit var notificationHelper: NotificationHelper
    private lateinit var resolver: ContentResolver

    override fun onCreate() {
        super.onCreate()
        resolver = contentResolver
        notificationHelper = NotificationHelper(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resetting the companion flag lets a later enqueue start the service again after the
        // system destroys it.
        isRunning = false
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == "com.valsara.nomedia.start") {
            startUpdater()
        }
        return START_NOT_STICKY
    }

    private fun startUpdater() {
        if (started) throw IllegalArgumentException("Service already running")
        started = true

        notificationHelper.setRunning(true)
        notificationHelper.refresh()
        // Called straight after startForegroundService, because from API 26 the system requires
        // the service to enter the foreground promptly.
        startForeground(800, notificationHelper.builder.build())

        runningState.post(true)

        GlobalScope.launch {
            processPendingFolders()
        }
    }

    private fun stopUpdater() {
        if (!started) throw IllegalArgumentException("Service not running")
        started = false
        isRunning = false

        PreferenceUtil.getPreferences(this).edit().putBoolean("ServiceRunning", false).apply()

        notificationHelper.setRunning(false)
        runningState.post(false)
        Companion.hasFailures = false

        stopForeground(true)
        stopSelf()
    }

    // Works through the queue head by head; the service stops itself once the queue is empty.
    private suspend fun processPendingFolders() {
        // Cleared per run, so hasFailures reflects only folders handled since this start.
        Companion.hasFailures = false
        while (true) {
            // The head is only peeked at, so isQueued still reports the folder while its media is
            // being processed.
            val pendingFolder = synchronized(pendingFolders) {
                pendingFolders.firstOrNull()
            } ?: withContext(Dispatchers.Main) {
                synchronized(pendingFolders) {
                    if (pendingFolders.isEmpty()) {
                        stopUpdater()
                        null
                    } else {
                        pendingFolders.first()
                    }
                }
            } ?: return
            val updates = getFolderMedia(this, pendingFolder.doc, pendingFolder.marked, pendingFolder.recursive)

            try {
                // marked false sends the files to MediaIndexer; marked true sends them to the
                // rename-and-delete batch. A non-zero return counts the files that failed.
                if (!pendingFolder.marked) {
                    val failures =
                        MediaIndexer.index(this, updates)
                    if (failures != 0) {
                        Companion.hasFailures = true
                        Log.e("===", "Un-mark failures: $failures for ${pendingFolder.doc.uri}")
                    }
                } else {
                    val failures = MediaStoreBatch.renameAndDelete(resolver, updates)
                    if (failures != 0) {
                        Companion.hasFailures = true
                        Log.e("===", "Mark failures: $failures for ${pendingFolder.doc.uri}")
                    }
                }
            } catch (e: Exception) {
                Companion.hasFailures = true
                Log.e("===", "Update failed for ${pendingFolder.doc.uri}", e)
            }

            withContext(Dispatchers.Main) {
                synchronized(pendingFolders) {
                    // Removal and the finished event (marked false) happen together on the main
                    // thread, after the work, so observers never see a folder leave the queue
                    // before it is done.
                    pendingFolders.removeFirst()
                }
                folderUpdates.post(MS_INVALIDATE_FOLDER(false, pendingFolder.doc))
            }
        }
    }

    companion object {
        private val pendingFolders = LinkedList<MSUpdaterService.Companion.PendingFolder>()

        /**
         * Events carry marked true when a folder enters the queue and false when its entry is
         * removed.
         */
        val folderUpdates = Observable<MS_INVALIDATE_FOLDER>()
        val runningState = Observable<Boolean>()

        @Volatile
        private var isRunning = false

        var hasFailures = false
            private set

        suspend fun markFolder(context: Context, folder: DocumentFolder) {
            synchronized(pendingFolders) {
                pendingFolders.add(MSUpdaterService.Companion.PendingFolder(folder.document, true, true))
            }
            withContext(Dispatchers.Main) {
                folderUpdates.post(MS_INVALIDATE_FOLDER(true, folder.document))
                launchService(context)
            }
        }

        suspend fun unmarkFolder(context: Context, folder: DocumentFolder) {
            synchronized(pendingFolders) {
                pendingFolders.add(MSUpdaterService.Companion.PendingFolder(folder.document, false, true))
            }
            withContext(Dispatchers.Main) {
                folderUpdates.post(MS_INVALIDATE_FOLDER(true, folder.document))
                launchService(context)
            }
        }

        suspend fun getFolderMedia(
            context: Context,
            folder: CachedDocument,
            marked: Boolean,
            recursive: Boolean
        ): ArrayList<CachedDocument> {
            val subFolders = ArrayList<DocumentFile>()
            var hasNoMedia = false

            // The .nomedia test comes before the hidden-name filter, so the dot file still sets
            // the flag even though it is excluded. For a non-recursive entry whose children are
            // a.jpg, then .nomedia, then sub/, a.jpg is accepted, the flag is set and sub/ is
            // skipped. The function then returns an empty list anyway.
            val result = folder.listChildrenFiltered { member ->
                if (!recursive && hasNoMedia) return@listChildrenFiltered false
                val name = member.name ?: return@listChildrenFiltered false
                val lowerCase = name.lowercase(Locale.US)
                if (lowerCase == ".nomedia") hasNoMedia = true
                if (name.startsWith(".")) return@listChildrenFiltered false
                if (member.isDirectory) {
                    subFolders.add(member)
                    return@listChildrenFiltered false
                }
                val mimetype = member.type ?: return@listChildrenFiltered false
                mimetype.startsWith("image/") || mimetype.startsWith("video/") || mimetype.startsWith("audio/")
            }

            if (recursive) {
                // For a root entry, media and subfolders are used only when the folder's .nomedia
                // presence matches the requested state. For example, marked true with no .nomedia
                // returns an empty list and queues nothing.
                val isSameState = (marked == hasNoMedia)
                if (!isSameState) {
                    return ArrayList(0)
                }
            } else {
                if (hasNoMedia) return ArrayList(0)
            }

            // Subfolders go to the tail as non-recursive entries with the parent's state, so the
            // tree is processed level by level, and each one posts its own queued event.
            if (subFolders.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    synchronized(pendingFolders) {
                        subFolders.forEach {
                            val subFolder = CachedDocument(it, context)
                            pendingFolders.add(
                                MSUpdaterService.Companion.PendingFolder(subFolder, marked, false)
                            )
                            folderUpdates.post(MS_INVALIDATE_FOLDER(true, subFolder))
                        }
                    }
                }
            }

            val media = ArrayList<CachedDocument>()
            media.addAll(result)
            return media
        }

        /**
         * Performs a linear scan that depends on CachedDocument equality; the entry currently
         * being processed counts as queued.
         */
        fun isQueued(searchDoc: CachedDocument): Boolean {
            synchronized(pendingFolders) {
                return pendingFolders.any { searchDoc == it.doc }
            }
        }

        private fun launchService(context: Context) {
            // The check and the set together are not atomic; every caller shown here reaches this
            // line on the main thread.
            if (isRunning) return
            else isRunning = true

            PreferenceUtil.getPreferences(context).edit().putBoolean("ServiceRunning", true).apply()

            val intent = Intent(context, MSUpdaterService::class.java)
            intent.action = "com.valsara.nomedia.start"
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * marked is the target state; recursive is true only for entries added by markFolder or
         * unmarkFolder, and it selects which .nomedia rule getFolderMedia applies.
         */
        private class PendingFolder(
            val doc: CachedDocument,
            val marked: Boolean,
            val recursive: Boolean
        )

        class MS_INVALIDATE_FOLDER(
            val marked: Boolean,
            val folder: CachedDocument
        )
    }
}
