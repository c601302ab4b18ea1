package testing

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.common.singleton.SingletonHolder
import app.folder.tree.AppModel
import app.folder.tree.AppModelKt
import app.storage.DocumentManager
import app.storage.DocumentUris
import app.storage.PermissionManager
import app.storage.StorageHackKt
import app.storage.StorageRoots
import app.storage.StorageVolumes
import com.valsara.nomedia.R
import com.valsara.nomedia.activity.main.MainActivity
import com.valsara.nomedia.application.AppApplication
import com.valsara.nomedia.service.MSUpdaterService
import device.standin.Device
import device.standin.UriGrants
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * A fresh app on the device stand-ins: the app's process-wide state is reset (Robolectric keeps
 * statics from one test to the next), and each storage volume is a new folder holding [files]
 * (paths relative to it; a path ending in "/" is a folder).
 */
class AppFixture(files: List<String>, cardFiles: List<String>? = null) {
    val app: AppApplication = RuntimeEnvironment.getApplication() as AppApplication
    val primary = volume(files)
    val card = cardFiles?.let { volume(it) }

    init {
        for (holder in listOf(StorageVolumes.Companion, StorageRoots.Companion, AppModel.Companion, DocumentManager.factory, PermissionManager.factory)) {
            SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        }
        for ((type, name) in listOf(StorageVolumes::class.java to "labelToPath", StorageRoots::class.java to "roots")) {
            (type.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
        (MSUpdaterService::class.java.getDeclaredField("pendingFolders").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        MSUpdaterService::class.java.getDeclaredField("isRunning").apply { isAccessible = true }.setBoolean(null, false)
        AppApplication.setStorageHelper(null)
        Device.install(app, primary, card)
        StorageHackKt.getStorageHack(app)
    }

    private fun volume(files: List<String>): File {
        val root = Files.createTempDirectory("volume").toFile()
        for (name in files) {
            val file = File(root, name)
            if (name.endsWith("/")) file.mkdirs() else file.apply { parentFile!!.mkdirs() }.writeText(name)
        }
        return root
    }

    val model: AppModel get() = AppModelKt.getAppModel(app)

    /** The device's grant of a whole volume, as the folder picker gives it. */
    fun grant(volume: File) = UriGrants.grant(DocumentUris.pathToTreeUri(volume.path),
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    /** Starts the main screen and waits until its first scan has ended and the list shows it. */
    fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        check(Device.runUntil { !model.getScanningFlag().value && rows(main).isNotEmpty() }) { "The scan did not end" }
        return main
    }

    /** The list's rows as laid out on a 1080 x 1920 screen. */
    fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.folderList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
