/*
 * Exercises marking and unmarking a folder through its row switch. The tap asks the app to start
 * MSUpdaterService; the test captures that intent and runs the service itself. The service writes
 * or removes .nomedia files and updates the media store rows. start seeds the store with one _data
 * row per media path, opens the screen and waits until Pics shows with its mark read. toggle runs
 * one switch tap from start to finish and returns the notice dialog it newly showed, if any.
 * storeRows reads the store back as sorted paths relative to the primary volume.
 */
package com.valsara.nomedia.service

import android.content.ContentValues
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import app.common.prefs.PreferenceUtil
import com.valsara.nomedia.R
import com.valsara.nomedia.activity.main.MainActivity
import device.standin.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class MarkFolderTest {
    private val media = listOf("Pics/a.jpg", "Pics/b.png", "Pics/10:30.jpg", "Pics/Clips/v.mp4")
    private lateinit var fx: AppFixture
    private lateinit var main: MainActivity

    private fun start(files: List<String>, caseSensitive: Boolean = true) {
        fx = AppFixture(files)
        // One store row per media path, so marking can be seen removing them and unmarking putting
        // them back.
        for (name in media) fx.app.contentResolver.insert(STORE, ContentValues().apply { put("_data", File(fx.primary, name).path) })
        fx.grant(fx.primary)
        main = fx.startMain()
        // The preference listener rescans; every root's mark must still be read.
        if (!caseSensitive) PreferenceUtil.getPreferences(fx.app).edit().putBoolean(fx.app.getString(R.string.PrefKeySensitive), false).commit()
        // Waits for the scan to end and the root's mark to be read; a mark below zero is treated
        // here as not read yet.
        assertTrue(Device.runUntil { !fx.model.getScanningFlag().value && fx.rows(main).isNotEmpty() && fx.model.getDirListView()[0].mark >= 0 })
        fx.rows(main)[0].findViewById<View>(R.id.OpenCloseMark).performClick()
        assertTrue(Device.runUntil { fx.rows(main).any { it.findViewById<TextView>(R.id.folderName).text == "Pics" } })
        // Pics must have its mark and its children loaded before the switch is tapped.
        assertTrue(Device.runUntil { folder().mark >= 0 && folder().hasChildren() })
    }

    private fun row() = fx.rows(main).first { it.findViewById<TextView>(R.id.folderName).text == "Pics" }
    private fun folder() = fx.model.getDirListView().first { it.document.name == "Pics" }
    private fun storeRows() = fx.app.contentResolver.query(STORE, arrayOf("_data"), null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0).removePrefix(fx.primary.path + "/") else null }.toList().sorted() }

    /** Taps the row's switch, runs the service the app starts, and returns the notice it showed. */
    private fun toggle(): AlertDialog? {
        val before = ShadowDialog.getLatestDialog()
        row().findViewById<View>(R.id.switchBtn).performClick()
        // The switch only requests the service; the test waits for that request and takes its
        // intent.
        val intent = fx.app.let { app -> Device.runUntil { shadowOf(app).peekNextStartedService() != null }; shadowOf(app).nextStartedService }
        // The row shows progress while the change is pending.
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.markProgress).visibility)
        // The service is created and started by hand with start id 1, since nothing else runs it
        // here.
        val service = Robolectric.buildService(MSUpdaterService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(800, shadowOf(service).lastForegroundNotificationId) // the notification itself goes when the service stops
        // Counts only a dialog that appeared during this toggle; an older one would be the same
        // instance as before.
        val notice = (ShadowDialog.getLatestDialog() as AlertDialog?).takeIf { it !== before }
        // Finished means the service stopped itself and the folder's mark was read again.
        assertTrue(Device.runUntil { shadowOf(service).isStoppedBySelf && folder().mark >= 0 })
        assertEquals(View.INVISIBLE, row().findViewById<View>(R.id.markProgress).visibility)
        return notice
    }

    @Test
    fun markThenUnmarkTakesMediaOutOfTheStoreAndBack() {
        start(media + "Pics/notes.txt")
        val notice = toggle()!!
        assertTrue(File(fx.primary, "Pics/.nomedia").exists())
        assertEquals(emptyList<String>(), storeRows())
        // Marking hides media from the store without touching the files.
        assertTrue(media.all { File(fx.primary, it).exists() })
        assertTrue(row().findViewById<SwitchCompat>(R.id.switchBtn).isChecked)
        // Every child entry of the folder ends up checked.
        assertTrue(folder().all { it.checked })

        (notice.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as CheckBox).performClick()
        notice.dismiss()
        assertEquals(null, toggle())
        assertFalse(File(fx.primary, "Pics/.nomedia").exists())
        // Unmarking restores exactly the four media rows; notes.txt gets no row.
        assertEquals(media.sorted(), storeRows())
        assertFalse(row().findViewById<SwitchCompat>(R.id.switchBtn).isChecked)
    }

    @Test
    fun rescanWhileTheNoticeIsOpenShowsTheWaitDialogAndKeepsTheNotice() {
        start(media)
        val notice = toggle()!!
        shadowOf(main).clickMenuItem(R.id.rescan)
        val wait = ShadowDialog.getLatestDialog()
        // The wait dialog is a separate dialog and does not replace the notice.
        assertTrue(wait !== notice && wait.isShowing)
        assertTrue(Device.runUntil { !wait.isShowing })
        // The notice outlives the rescan and its wait dialog.
        assertTrue(notice.isShowing)
    }

    @Test
    fun unmarkWithCaseSensitivityOffDeletesEveryCaseVariant() {
        // With case sensitivity off, the upper-case variants also count, so Pics starts marked.
        start(media + "Pics/.NOMEDIA" + "Pics/.NoMedia", caseSensitive = false)
        assertTrue(row().findViewById<SwitchCompat>(R.id.switchBtn).isChecked)
        toggle()
        // Unmarking leaves no dot file of any case in Pics.
        assertEquals(emptyList<String>(), File(fx.primary, "Pics").list()!!.filter { it.startsWith(".") })
    }

    @Test
    fun failureReachesTheWarning() {
        start(media + "Pics/a.jpg.aside")
        // The notice is dismissed so the warning is the latest dialog.
        toggle()?.dismiss()
        // a.jpg's row is the one left in the store after marking.
        assertEquals(listOf("Pics/a.jpg"), storeRows())
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(warning.isShowing)
        assertEquals(fx.app.getString(R.string.FailureMsg), warning.findViewById<TextView>(android.R.id.message)!!.text)
        // The failure flag is cleared once the warning has been shown.
        assertFalse(MSUpdaterService.hasFailures)
    }

    companion object {
        /**
         * The external files collection shared by seeding, querying and the service checks.
         */
        val STORE = MediaStore.Files.getContentUri("external")
    }
}
