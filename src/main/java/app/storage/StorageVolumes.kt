/*
 * Builds a map from storage volume labels to their mount paths and answers lookups in both
 * directions. All state lives in the companion and is shared by every caller. The companion's init
 * resolves the reflection methods once, choosing them by API level. onInit then fills labelToPath
 * using the matching branch. The lookup functions read only that map, so before onInit runs they
 * return null, zero or an empty array.
 */
package app.storage

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import app.common.singleton.SingletonHolder
import java.io.File
import java.lang.reflect.Method
import java.util.TreeMap

/**
 * Maps the labels of the storage volumes on this device to their paths.
 *
 * The primary volume is labelled "primary", the other volumes by their uuid.
 */
class StorageVolumes private constructor(context: Context) {

    companion object : SingletonHolder<StorageVolumes, Context>(::StorageVolumes) {
        private lateinit var storageManager: StorageManager
        private val labelToPath = TreeMap<String, String>()

        private lateinit var isPrimaryMethod: Method
        private lateinit var volumeListMethod: Method
        private lateinit var getPathFileMethod: Method
        private lateinit var getPathMethod: Method
        private lateinit var getUuidMethod: Method

        /**
         * Only the methods for the current API level are assigned, so each branch of onInit must
         * call only the methods its matching branch here sets.
         */
        init {
            if (Build.VERSION.SDK_INT >= 24)
                getPathFileMethod = StorageVolume::class.java.getMethod("getPathFile")
            else {
                volumeListMethod = StorageManager::class.java.getMethod("getVolumeList")
                val storageVolumeClass = Class.forName("android.os.storage.StorageVolume")
                getPathMethod = storageVolumeClass.getMethod("getPath")
                isPrimaryMethod = storageVolumeClass.getMethod("isPrimary")
                getUuidMethod = storageVolumeClass.getMethod("getUuid")
            }
        }

        /**
         * Counts labelled volumes only, because onInit skips a non-primary volume that has no
         * uuid.
         */
        fun volumeCount(): Int = labelToPath.size
        fun getLabels() = labelToPath.keys.toTypedArray()

        /**
         * Returns the first label, in sorted label order, whose path is a prefix of path. For
         * example, "/storage/emulated/0/DCIM" gives "primary" when primary maps to
         * "/storage/emulated/0".
         */
        fun labelForPath(path: String): String? {
            for ((k, v) in labelToPath.entries) {
                if (path.startsWith(v)) {
                    return k
                }
            }

            return null
        }

        fun pathForLabel(volumeLabel: String): String? = labelToPath[volumeLabel]

        /**
         * Entries are added or overwritten but never removed, so a volume that disappears keeps
         * its label after a later call.
         */
        override fun onInit(arg: Context) {
            val sm = arg.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            storageManager = sm

            if (Build.VERSION.SDK_INT >= 24) {
                for (volume in storageManager.storageVolumes) {
                    val path = (getPathFileMethod(volume) as File).absolutePath
                    if (volume.isPrimary) {
                        labelToPath["primary"] = path
                    } else {
                        val uuid = volume.uuid
                        if (uuid != null)
                            labelToPath[uuid] = path
                    }
                }
            } else {
                // Before API 24 the volumes are only reachable through reflection
                @Suppress("UNCHECKED_CAST")
                val volumes = volumeListMethod(storageManager) as Array<StorageVolume>

                for (volume in volumes) {
                    val path = getPathMethod(volume) as String
                    if (isPrimaryMethod(volume) as Boolean) {
                        labelToPath["primary"] = path
                    } else {
                        val uuid = getUuidMethod(volume) as String?
                        if (uuid != null)
                            labelToPath[uuid] = path
                    }
                }
            }
        }
    }
}
