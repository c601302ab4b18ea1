/*
 * The start (run by the README's start command): does the host's part and nothing more. It sets
 * up the device stand-ins over the folder named by -Dstart.folder (by default a small folder it
 * makes), starts the app from its launcher activity as the device does, answers the permission
 * prompt as granted, launches each activity and service that the app starts, runs the looper, and
 * prints what each screen shows.
 */
package app.start

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.valsara.nomedia.R
import device.standin.Device
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun sampleFolder(): File {
        val root = Files.createTempDirectory("storage").toFile()
        for (name in listOf("DCIM/Camera/photo1.jpg", "DCIM/Camera/photo2.png", "Movies/clip.mp4",
                "Music/song.mp3", "Documents/notes.txt", "Documents/Old/letter.txt")) {
            File(root, name).apply { parentFile!!.mkdirs() }.writeText(name)
        }
        return root
    }

    private fun screen(activity: Activity): String {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts.joinToString(" | ")
    }

    private fun dialog(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
        "${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}: ${it.findViewById<TextView>(android.R.id.message)?.text}"
    }

    private fun row(view: View, indent: Int): String {
        val arrow = view.findViewById<ImageView>(R.id.OpenCloseMark)
        val switch = view.findViewById<SwitchCompat>(R.id.switchBtn)
        val level = view.findViewById<View>(R.id.level).layoutParams.width / indent
        val arrowState = when {
            arrow.visibility != View.VISIBLE -> "none"
            arrow.drawable.constantState == activityDrawable(view, R.drawable.action_expanded) -> "expanded"
            else -> "collapsed"
        }
        val switchState = if (switch.visibility != View.VISIBLE) "none" else if (switch.isChecked) "on" else "off"
        return "${view.findViewById<TextView>(R.id.folderName).text} | level $level | arrow $arrowState | switch $switchState"
    }

    private fun activityDrawable(view: View, id: Int) = view.context.getDrawable(id)!!.constantState

    /** Launches each activity the app starts after [from] until none is left; returns the last. */
    private fun follow(from: Activity): Activity {
        var current = from
        while (true) {
            val intent: Intent = shadowOf(current).nextStartedActivity ?: return current
            val component = intent.component ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            current = Robolectric.buildActivity(type, intent).setup().get()
            println("== ${type.simpleName}: ${screen(current)}")
        }
    }

    @Test
    fun start() {
        val folder = System.getProperty("start.folder").orEmpty().ifEmpty { sampleFolder().path }
        val app = RuntimeEnvironment.getApplication()
        Device.install(app, File(folder).absoluteFile)
        println("== Storage: $folder")

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splashType = Class.forName(launcher.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(splashType, launcher).setup().get()
        println("== ${splashType.simpleName}: ${screen(splash)}")
        Device.runUntil(3000) { dialog() != null || shadowOf(splash).peekNextStartedActivity() != null }

        dialog()?.let { prompt ->
            println("== Dialog: $prompt")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Device.runUntil { true }
            val request = shadowOf(splash).lastRequestedPermission
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            println("== Permission prompt: granted")
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size))
            Device.runUntil { true }
        }

        val main = follow(splash)
        Device.runUntil { dialog() == null }
        while (true) {
            val service = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(service.component!!.className) as Class<android.app.Service>, service)
                .create().startCommand(0, 1)
        }
        val list = main.findViewById<RecyclerView>(R.id.folderList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val indent = main.getDrawable(R.drawable.action_collapsed)!!.intrinsicWidth / 2
        println("== Main screen rows:")
        for (i in 0 until list.childCount) println("   " + row(list.getChildAt(i), indent))
    }
}
