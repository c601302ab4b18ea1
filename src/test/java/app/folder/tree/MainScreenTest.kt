/*
 * Drives the main folder-tree screen end to end, plus the DocumentUris path conversions. Each test
 * builds an AppFixture with files on the primary volume and optionally a card, grants the roots it
 * needs and starts MainActivity. It then taps row arrows or menu items and polls with
 * Device.runUntil until the visible rows match. awaitRows and tap are the shared steps: awaitRows
 * waits for the rendered row labels and then asserts them, and tap waits for a row's folder to
 * report children before clicking its arrow.
 */
package app.folder.tree

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.common.prefs.PreferenceUtil
import app.storage.DocumentUris
import com.valsara.nomedia.R
import com.valsara.nomedia.activity.main.MainActivity
import common.events.Listener
import device.standin.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun name(row: View) = row.findViewById<TextView>(R.id.folderName).text.toString()

    /**
     * The wait's result is ignored and the same comparison is asserted afterwards, so a timeout
     * fails with both lists shown rather than a bare false; show defaults to the folder name but
     * can render any label per row.
     */
    private fun AppFixture.awaitRows(main: MainActivity, vararg expected: String, show: (View) -> String = ::name) {
        Device.runUntil { rows(main).map(show) == expected.toList() }
        assertEquals(expected.toList(), rows(main).map(show))
    }

    /** Taps the arrow of the row [name] once it shows and its folder's sub-folders are loaded (or after 2 s). */
    private fun AppFixture.tap(main: MainActivity, name: String) {
        // Recomputed on every call because rows appear and shift while the tree loads, so an index
        // taken earlier could point at another folder.
        fun index() = rows(main).map(::name).indexOf(name)
        // The && keeps getDirListView from being indexed with -1, and the same index is used for
        // rows and model entries. If the wait runs out, the click still happens, and a missing row
        // then throws from the list lookup.
        Device.runUntil(2000) { index() >= 0 && model.getDirListView()[index()].hasChildren() }
        rows(main)[index()].findViewById<View>(R.id.OpenCloseMark).performClick()
    }

    @Test
    fun freshStartScansBehindWaitDialogAndShowsOneRowPerStorageRoot() {
        val fixture = AppFixture(listOf("DCIM/a.jpg"), cardFiles = listOf("Music/"))
        val waitShown = ArrayList<Boolean>()
        // Registered before the screen's observer, so it sees each value just before the screen does.
        fixture.model.getScanningState().register(Listener { waitShown += ShadowDialog.getLatestDialog()?.isShowing == true })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The card root is listed before the primary root.
        fixture.awaitRows(main, "External storage", "Internal storage")
        // The first value comes before any wait dialog is shown and the second while it is still
        // up; the next line proves the screen dismissed it once the scan ended.
        assertEquals(listOf(false, true), waitShown)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun tappingArrowsExpandsInOrderIndentedAndCollapsesEveryExpandedDescendant() {
        val fixture = AppFixture(listOf("Pictures/", "DCIM/Camera/", "DCIM/a.jpg"), cardFiles = listOf("song.mp3"))
        // Both roots are granted so their arrows expand directly instead of opening the storage
        // picker.
        fixture.grant(fixture.primary)
        fixture.grant(fixture.card!!)
        val main = fixture.startMain()
        // The card holds only a file, so tap's wait for children runs its full 2 s. The card row
        // then ends with its arrow invisible while the primary row keeps it.
        fixture.tap(main, "External storage")
        fixture.awaitRows(main, "External storage:INVISIBLE", "Internal storage:VISIBLE") {
            name(it) + ":" + (if (it.findViewById<View>(R.id.OpenCloseMark).visibility == View.VISIBLE) "VISIBLE" else "INVISIBLE")
        }
        fixture.tap(main, "Internal storage")
        fixture.tap(main, "DCIM")
        val indent = { row: View -> row.findViewById<View>(R.id.level).layoutParams.width }
        // Children come sorted by name, not in fixture order, and Camera sits straight after its
        // parent DCIM.
        fixture.awaitRows(main, "External storage", "Internal storage", "DCIM", "Camera", "Pictures")
        val rows = fixture.rows(main)
        assertTrue(indent(rows[2]) > 0)
        // Indent grows linearly with depth: if DCIM's width is w, Internal storage has 0, Camera
        // 2w and Pictures w.
        assertEquals(listOf(0, indent(rows[2]), 2 * indent(rows[2]), indent(rows[2])), rows.drop(1).map(indent))
        fixture.tap(main, "Internal storage")
        // Collapsing the root hides the grandchild Camera as well as its children.
        fixture.awaitRows(main, "External storage", "Internal storage")
        var results = 0
        fixture.model.getExpandResults().register(Listener { results++ })
        // Registering delivers the latest result immediately, which bumped the counter, so it is
        // reset before counting the two clicks.
        results = 0 // the latest result comes at once
        fixture.rows(main).first { name(it) == "Internal storage" }.findViewById<View>(R.id.OpenCloseMark).run { performClick(); performClick() }
        assertTrue(Device.runUntil { results == 2 }) // a quick double tap opens and closes
        fixture.awaitRows(main, "External storage", "Internal storage")
        fixture.tap(main, "Internal storage")
        // Camera stays hidden on reopening, so collapsing the root also collapsed DCIM rather than
        // keeping it open.
        fixture.awaitRows(main, "External storage", "Internal storage", "DCIM", "Pictures")
    }

    private fun markStates(caseSensitive: Boolean, nameOfC: String) {
        val fixture = AppFixture(listOf("A/.nomedia", "A/Sub/", "B/", "C/.NoMedia"))
        // Committed before startMain so the first scan already reads marks with this rule.
        PreferenceUtil.getPreferences(fixture.app).edit().putBoolean(fixture.app.getString(R.string.PrefKeySensitive), caseSensitive).commit()
        fixture.grant(fixture.primary)
        val main = fixture.startMain()
        fixture.tap(main, "Internal storage")
        fixture.tap(main, "A")
        // Maps each resolved colour back to its resource id, so a row renders as e.g. "A marked
        // on": the entry name without "folder", lowercased, plus the switch state only while the
        // switch is visible. If two colours resolved to the same value, the later one in this list
        // would win.
        val colours = listOf(R.color.folderMarked, R.color.folderUnmarked, R.color.folderInherited, R.color.folderUnknown)
            .associateBy { ContextCompat.getColor(main, it) }
        fixture.awaitRows(main, "Internal storage unmarked", "A marked on", "Sub inherited", "B unmarked off", nameOfC) { row ->
            val switch = row.findViewById<SwitchCompat>(R.id.switchBtn)
            name(row) + " " + main.resources.getResourceEntryName(colours.getValue(row.findViewById<TextView>(R.id.folderName).currentTextColor))
                .removePrefix("folder").lowercase() + if (switch.visibility != View.VISIBLE) "" else if (switch.isChecked) " on" else " off"
        }
    }

    @Test
    fun markStateIsReadFromDiskWithCaseSensitiveNameOn() = markStates(true, "C unmarked off")

    @Test
    fun markStateIsReadFromDiskWithCaseSensitiveNameOff() = markStates(false, "C marked on")

    @Test
    fun rescanShowsWaitDialogAndRebuildsListFromDisk() {
        val fixture = AppFixture(listOf("DCIM/"))
        fixture.grant(fixture.primary)
        val main = fixture.startMain()
        fixture.tap(main, "Internal storage")
        fixture.awaitRows(main, "Internal storage", "DCIM")
        // Created after the first scan, so it can only appear if the rescan reads the disk again.
        File(fixture.primary, "Music").mkdir()
        shadowOf(main).clickMenuItem(R.id.rescan)
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait.isShowing)
        // The rebuilt list starts collapsed, with only the root row.
        fixture.awaitRows(main, "Internal storage")
        assertFalse(wait.isShowing)
        fixture.tap(main, "Internal storage")
        fixture.awaitRows(main, "Internal storage", "DCIM", "Music")
    }

    @Test
    fun documentUrisConvertPathsBothWaysAndRefuseOtherForms() {
        val fixture = AppFixture(emptyList(), cardFiles = emptyList())
        val base = "content://com.android.externalstorage.documents"
        // Each volume is labelled "primary" or by the card's id, and that label follows "tree/"
        // and "document/" in the URI.
        for ((label, volume) in listOf("primary" to fixture.primary, Device.CARD_UUID to fixture.card!!)) {
            // The root maps to an empty relative part; a sub-folder's relative path has its slash
            // percent-encoded, so DCIM/Camera becomes "DCIM%2FCamera".
            for ((path, relative) in listOf(volume.path to "", "${volume.path}/DCIM/Camera" to "DCIM%2FCamera")) {
                val single = DocumentUris.pathToSingleUri(path)
                val tree = DocumentUris.pathToTreeUri(path)
                assertEquals("$base/tree/$label%3A/document/$label%3A$relative", single.toString())
                assertEquals("$base/tree/$label%3A$relative", tree.toString())
                assertEquals(path, DocumentUris.uriToPath(single))
                assertEquals(path, DocumentUris.uriToPath(tree))
            }
        }
        // Refused forms: a root URI, a URI with another authority, and a tree URI ending in an
        // unencoded slash.
        for (other in listOf("$base/root/primary", "content://media/external/file/1", "$base/tree/primary%3ADCIM/")) {
            assertThrows(IllegalArgumentException::class.java) { DocumentUris.uriToPath(Uri.parse(other)) }
        }
    }
}
