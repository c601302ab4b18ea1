/*
 * Keeps a flat, ordered list of folder rows for the visible part of a folder tree, and marks or
 * unmarks folders by creating or deleting a ".nomedia" child. scanU rebuilds the root nodes from
 * the storage root paths and refills the list. Toggling a row either inserts its direct children
 * right after it or removes its deeper rows, and posts a FolderLoadResult so a view can update
 * that range. Folder changes are turned into row indexes by binary search and posted through
 * positionEvents. Each folder caches its mark as -1, 0 or 1, and every mark change resets it to -1
 * so it gets checked again.
 */
package app.folder.tree

import android.content.Context
import android.content.SharedPreferences
import app.storage.CachedDocument
import androidx.documentfile.provider.DocumentFile
import app.common.prefs.PreferenceUtil
import app.common.singleton.SingletonHolder
import app.storage.DocumentManagerKt
import app.storage.DocumentUris
import app.storage.StorageManagerKt
import com.valsara.nomedia.R
import com.valsara.nomedia.service.MSUpdaterService
import com.valsara.nomedia.service.MSUpdaterService.Companion.MS_INVALIDATE_FOLDER
import common.events.Listener
import common.events.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class AppModel private constructor(private val context: Context) {

    private val storage = StorageManagerKt.getStorageManager(context)
    private val folders = RootNode()
    /**
     * Every binarySearch in this class assumes this list is ordered by DocumentFolder's
     * comparison; scanU sorts it after filling it.
     */
    private val dirList = ArrayList<DocumentFolder>()
    /**
     * This is the same list object, not a copy, so holders of getDirListView see every later
     * insertion and removal.
     */
    private val dirListView = dirList as List<DocumentFolder>

    /**
     * Guards scanU against starting a second scan while one runs; scanningState only announces the
     * start and the end.
     */
    private val scanningFlag = Observable(false)
    private val expandResults = Observable<FolderLoadResult>()
    private val positionEvents = Observable<Int>()
    /**
     * A folder that has no row in dirList, such as a child of a collapsed folder, produces no
     * position event.
     */
    private val folderUpdates = Listener<DocumentFolder> { folder: DocumentFolder ->
        val index = dirList.binarySearch(folder)
        if (index >= 0) {
            positionEvents.post(index)
        }
    }

    private val scanRunningEvents = Listener<Boolean> { running ->
        if (!running) {
            folders.refresh()
        }
    }

    /**
     * The folder becomes visible exactly when the service reports it as not marked, and its row is
     * then refreshed.
     */
    private val infoUpdates = Listener<MS_INVALIDATE_FOLDER> { item ->
        val folder = folders.findDocument(item.folder)
        if(folder != null) {
            folder.visible = item.marked.not()
            folderUpdates.onEvent(folder)
        }
    }

    private val scanningState = Observable<Boolean>()
    private var scanJob : Job? = null

    /**
     * Only the case-sensitivity key is handled: the flag is reloaded and a rescan is requested,
     * which scanU drops if a scan is already running.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { pref, key ->
        when(key) {
            KEY_CASE_SENSITIVE -> {
                caseSensitive = pref.getBoolean(KEY_CASE_SENSITIVE, true)
                scanU()
            }
        }
    }

    private var caseSensitive : Boolean

    init {
        DocumentFolder.registry.register(folderUpdates)
        MSUpdaterService.runningState.register(scanRunningEvents)
        MSUpdaterService.folderUpdates.register(infoUpdates)

        // Registered before the first read, so a change made in between still updates caseSensitive.
        PreferenceUtil.getPreferences(context).registerOnSharedPreferenceChangeListener(prefListener)
        val pref = PreferenceUtil.getPreferences(context)
        caseSensitive = pref.getBoolean(KEY_CASE_SENSITIVE, true)
    }

    private val noMediaFilter = { doc: DocumentFile ->
        doc.name?.lowercase(Locale.US) == ".nomedia"
    }

    /**
     * The descendants are the run of rows after the folder whose level is deeper than its own.
     * Example: the folder is at index 3 with level 1, rows 4 to 6 have levels 2, 3 and 2, and row
     * 7 has level 1; the count is 3, rows 4 to 6 are removed, and the result is (true, 3, 3).
     */
    private fun collapseFolder(folder: DocumentFolder): FolderLoadResult {
        val index = dirList.binarySearch(folder)
        if (index < 0) {
            throw IllegalArgumentException("Item not found")
        }

        val begin = index + 1
        val level = folder.level
        var count = 0
        for (i in begin until dirList.size) {
            if (dirList[i].level <= level)
                break
            else
                count++
        }
        if(count <= 0) {
            throw IllegalArgumentException("Expanded folder without children")
        }

        // Each removal at begin shifts the next descendant into that slot, so count removals clear
        // the whole run.
        repeat(count) {
            dirList.removeAt(begin)
        }

        return FolderLoadResult(true, index, count)
    }

    /**
     * With caseSensitive the exact name is looked up; otherwise any child whose lowercased name is
     * ".nomedia" counts.
     */
    private fun matchesFilter(doc : CachedDocument) : Boolean = if (caseSensitive) {
        doc.hasChild(".nomedia")
    } else {
        doc.listChildrenFiltered(noMediaFilter).isNotEmpty()
    }

    /**
     * Inserts each direct child right after the folder, in iteration order. It then starts loading
     * sub folders for every child not already loading; each load posts that child's row change
     * through folderUpdates. Returns (false, index, count).
     */
    suspend fun expandT(folder: DocumentFolder): FolderLoadResult {
        val index = dirList.binarySearch(folder)
        if (index < 0) {
            throw IllegalArgumentException("Item not found")
        }

        if (!folder.hasChildren()) {
            throw IllegalArgumentException("Folder without sub folders")
        }

        val begin = index + 1
        var count = 0
        // Only direct children are inserted, so a child that is still expanded is rejected.
        for (child in folder) {
            if (child.expanded) {
                throw IllegalArgumentException("Children expanded")
            }
            dirList.add(begin + count, child)
            count++
        }

        for (child in folder) {
            if (!child.childrenLoading) {
                child.loadChildDirs {
                    folderUpdates.onEvent(child)
                }
            }
        }

        return FolderLoadResult(false, index, count)
    }

    // mark: -1 = not checked yet, 0 = not marked, 1 = marked
    fun isMarkedU(folderBean : DocumentFolder, onResultU : (DocumentFolder, Boolean)->Unit) {

        if (folderBean.mark >= 0) {
            onResultU(folderBean, folderBean.mark == 1)
        } else {

            folderBean.loadJob?.cancel()
            folderBean.loadJob = GlobalScope.launch {
                val marked = matchesFilter(folderBean.document)
                withContext(Dispatchers.Main) {
                    folderBean.mark = if(marked) 1 else 0

                    folderBean.loadJob = null

                    onResultU(folderBean, marked)
                }
            }

        }
    }

    suspend fun markFolderT(folder : DocumentFolder) {
        if (folder.selected) {
            return
        }

        // Created with an empty MIME type. The mark is then reset to -1, so the next isMarkedU
        // call reads the document again instead of the cache.
        folder.document.createChild("", ".nomedia")

        withContext(Dispatchers.Main) {
            folder.mark = -1
            folder.modified = true

            folderUpdates.onEvent(folder)
        }
    }

    suspend fun unmarkFolderT(folder : DocumentFolder) {
        if (folder.selected) {
            return
        }

        // In case-sensitive mode only the exact ".nomedia" file is deleted; otherwise every child
        // whose lowercased name matches, such as ".NoMedia", is deleted.
        if(caseSensitive) {
            folder.document.findChild(".nomedia")?.delete()
        } else {
            folder.document.listChildrenFiltered(noMediaFilter).forEach { doc ->
                doc.delete()
            }
        }

        withContext(Dispatchers.Main) {
            folder.mark = -1
            folder.modified = true

            folderUpdates.onEvent(folder)
        }
    }

    /**
     * Collapses or expands depending on the current state, then flips expanded and posts the
     * result; isCollapse is true only for a collapse.
     */
    fun toggleOpenCloseFolderStateU(dirBean : DocumentFolder) {
        GlobalScope.launch(Dispatchers.Main) {
            val result = if (dirBean.expanded) {
                collapseFolder(dirBean)
            } else {
                expandT(dirBean)
            }
            withContext(Dispatchers.Main) {
                dirBean.expanded = dirBean.expanded.not()
                expandResults.post(result)
            }
        }
    }

    /**
     * A mark of 1 unmarks and 0 marks, each followed by a call to the updater service. A mark of
     * -1, not checked yet, does nothing, and any other value throws inside the coroutine.
     */
    fun toggleFolderMarks(dirBean: DocumentFolder) {
        GlobalScope.launch {
            when (dirBean.mark) {
                1 -> {
                    unmarkFolderT(dirBean)
                    MSUpdaterService.unmarkFolder(context, dirBean)
                }
                0 -> {
                    markFolderT(dirBean)
                    MSUpdaterService.markFolder(context, dirBean)
                }
                -1 -> {
                }
                else -> throw IllegalArgumentException("Illegal state ${dirBean.mark}")
            }
        }
    }

    /**
     * Reloads sub folders for every folder without children, and posts a folder to the registry
     * only if the reload found children; the registry then drives folderUpdates and
     * positionEvents.
     */
    fun onPermissionU() {
        folders.forEach { folder ->
            if (!folder.hasChildren()) {
                GlobalScope.launch {
                    folder.loadChildDirs {
                        if(folder.hasChildren()) {
                            DocumentFolder.registry.post(folder)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both structures and posts true. It then opens every storage root as a document (the
     * !! throws if one cannot be opened) and adds it on the main thread. Each folder yielded by
     * folders is appended and starts loading its children. The list is sorted, and the flag is
     * cleared and false is posted on the main thread.
     */
    fun scanU() {
        // skip if a scan is already running
        if(scanningFlag.value) {
            return
        }
        scanningFlag.value = true

        folders.clear()
        dirList.clear()
        scanningState.post(true)

        scanJob = GlobalScope.launch {
            storage.rootPaths.forEach { doc ->
                DocumentManagerKt.getDocumentManager(context).getDocument(DocumentUris.pathToSingleUri(doc))!!.let { openDocument ->
                    withContext(Dispatchers.Main) {
                        folders.addDocument(openDocument)
                    }
                }
            }

            folders.forEach { folder ->
                dirList.add(folder)

                folder.loadChildDirs {
                    folderUpdates.onEvent(folder)
                }
            }

            dirList.sort()

            withContext(Dispatchers.Main) {
                scanningFlag.value = false
                scanJob = null
                scanningState.post(false)
            }

        }
    }

    fun getExpandResults() : Observable<FolderLoadResult> = expandResults

    fun getPositionEvents() : Observable<Int> = positionEvents

    fun getScanningState() : Observable<Boolean> = scanningState

    fun getScanningFlag() : Observable<Boolean> = scanningFlag

    fun getDirListView() : List<DocumentFolder> = dirListView

    companion object : SingletonHolder<AppModel, Context>(::AppModel) {

        /**
         * Set in onInit from a string resource; both the init block and prefListener read it.
         */
        private lateinit var KEY_CASE_SENSITIVE : String

        override fun onInit(arg : Context) {
            super.onInit(arg)
            KEY_CASE_SENSITIVE = arg.getString(R.string.PrefKeySensitive)
        }

    }

}
