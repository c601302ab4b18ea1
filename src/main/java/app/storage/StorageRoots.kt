package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.common.singleton.SingletonHolder
import com.valsara.nomedia.R
import java.util.TreeMap

/**
 * Keeps track of the storage roots, keyed by their display names.
 */
class StorageRoots private constructor(private val context: Context) {
    companion object : SingletonHolder<StorageRoots, Context>(::StorageRoots) {
        private val roots = TreeMap<String, String>()
    }

    val rootCount: Int

    val rootPaths: Array<String>

    val internalPath: String

    val removablePaths: Array<String>

    private val delegate = lazy { PermissionManagerKt.getPermissionManager(context) }

    private val permissionManager
        inline get() = delegate.value

    /**
     * Return true if [path] belongs to a removable storage volume
     */
    fun isRemovablePath(path: String): Boolean {
        for (p in removablePaths)
            if (path.startsWith(p))
                return true

        return false
    }

    /**
     * Return true if [path] belongs to the primary storage volume.
     */
    fun isInternalPath(path: String): Boolean {
        return path.startsWith(internalPath)
    }

    /**
     * Return true if there is read access to [path]
     */
    fun hasPathAccess(path: String): Boolean = permissionManager.hasReadPermission(path)

    /**
     * Return true if there is write access to [path]
     */
    fun hasWriteAccess(path: String): Boolean = permissionManager.hasWritePermission(path)

    /**
     * Take persistable access with [flags] to the [treeUri]; return false if it is refused.
     */
    @JvmOverloads
    fun takeTreeAccess(treeUri: Uri, flags: Int = (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)): Boolean {
        return permissionManager.takePersistablePermission(treeUri, flags)
    }

    init {
        StorageHackKt.getStorageHack(context)

        val resources = context.resources
        val storageVolumes = StorageVolumes
        val labels = storageVolumes.getLabels()
        val volumeCount = storageVolumes.volumeCount() - 1

        var cardCounter = 1

        for (label in labels) {
            val path = storageVolumes.pathForLabel(label)!!

            if (label == "primary") {
                roots[resources.getString(R.string.RootPhone)] = path
            } else {
                // A single removable volume gets no number
                if (volumeCount == 1) {
                    roots[resources.getString(R.string.RootCard)] = path
                } else {
                    roots[resources.getString(R.string.RootCard) + cardCounter++] = path
                }
            }
        }

        rootCount = roots.size
        rootPaths = roots.values.toTypedArray()

        internalPath = roots[context.resources.getString(R.string.RootPhone)] ?: error("No internal storage found")

        removablePaths = with(context.resources.getString(R.string.RootCard)) {
            roots.filterKeys { it.startsWith(this) }.values.toTypedArray()
        }
    }
}
