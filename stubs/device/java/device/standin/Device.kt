/*
 * Device stand-in (set up only by the start and the tests, never declared in the manifest): puts
 * the device's storage under Robolectric. A primary volume (label "primary") and, when asked, one
 * removable volume with a uuid, each over a real folder; the external-storage documents provider
 * and the media store over them; no URI-permission grant; and the folder picker's answer.
 */
package device.standin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Device {
    const val CARD_UUID = "1A2B-3C4D"

    fun install(app: Application, primary: File, card: File? = null) {
        val storage = app.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        shadowOf(storage).resetStorageVolumeList()
        shadowOf(storage).addStorageVolume(volume("emulated;0", primary, true, null))
        ExternalStorageProvider.volumes.clear()
        ExternalStorageProvider.volumes["primary"] = primary
        if (card != null) {
            shadowOf(storage).addStorageVolume(volume(CARD_UUID, card, false, CARD_UUID))
            ExternalStorageProvider.volumes[CARD_UUID] = card
        }
        UriGrants.clear()

        val info = ProviderInfo().apply {
            authority = ExternalStorageProvider.AUTHORITY
            packageName = "com.android.externalstorage"
            name = ExternalStorageProvider::class.java.name
            exported = true
            grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
            writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(info)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(DocumentsContract.PROVIDER_INTERFACE), ResolveInfo().apply { providerInfo = info })
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun volume(id: String, path: File, primary: Boolean, uuid: String?): StorageVolume =
        StorageVolume::class.java.getConstructor(
            String::class.java, File::class.java, File::class.java, String::class.java,
            Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java,
            Long::class.java, android.os.UserHandle::class.java, java.util.UUID::class.java, String::class.java, String::class.java
        ).newInstance(id, path, path, if (primary) "Internal storage" else "SD card", primary, !primary, primary, false,
            !primary, 0L, Process.myUserHandle(), null, uuid, "mounted")

    /**
     * The folder picker's answer to the request [activity] started last: the user picks the tree
     * [treeUri] and the device grants it with the request's flags, or cancels when it is null.
     */
    fun answerPicker(activity: Activity, treeUri: Uri?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "No folder picker started" }
        if (treeUri == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        } else {
            UriGrants.grant(treeUri, request.intent.flags)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri))
        }
        runUntil { true }
    }

    /**
     * Runs the main looper, its clock in step with the real one, and lets background work go on, until [done] holds; false after [timeoutMs].
     */
    fun runUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(10)
        }
    }
}
