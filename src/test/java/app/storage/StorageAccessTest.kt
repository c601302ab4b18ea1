/*
 * Covers the storage-access flow that starts when a root without a grant is tapped. A help dialog
 * appears, and closing it with the negative button launches the platform's open-document-tree
 * picker aimed at that root. Device.answerPicker then feeds a picked URI, or none, back to the
 * activity. AppApplication.getStorageHelper is non-null while a request is under way and null once
 * it ends, whether by a grant or by Cancel. Any answer other than the root itself leads to a
 * dialog whose positive button reopens the picker and whose negative button ends the request.
 */
package app.storage

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valsara.nomedia.R
import com.valsara.nomedia.activity.main.MainActivity
import com.valsara.nomedia.application.AppApplication
import device.standin.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class StorageAccessTest {
    private fun names(f: AppFixture, main: MainActivity) = f.rows(main).map { it.findViewById<TextView>(R.id.folderName).text.toString() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun click(which: Int) {
        dialog().getButton(which).performClick()
        Device.runUntil { true }
    }

    /** Taps the root's arrow, checks the help dialog, closes it and returns the picker's request code. */
    private fun tapRoot(f: AppFixture, main: MainActivity, name: String, help: Int, root: File): Int {
        f.rows(main)[names(f, main).indexOf(name)].findViewById<View>(R.id.OpenCloseMark).performClick()
        Device.runUntil { true }
        // Tapping an ungranted root starts a request instead of expanding the row.
        assertTrue(AppApplication.getStorageHelper() != null)
        assertEquals(main.getString(help), message())
        // The picker must not start until the help dialog is closed.
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
        // The negative button on the help dialog is what goes on to the picker.
        click(DialogInterface.BUTTON_NEGATIVE)
        return pickerCode(main, root)
    }

    private fun pickerCode(main: MainActivity, root: File): Int {
        val request = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The picker opens on the tapped root, passed as a tree URI in the initial-URI extra.
        assertEquals(DocumentUris.pathToTreeUri(root.path), request.intent.getParcelableExtra<Uri>("android.provider.extra.INITIAL_URI"))
        return request.requestCode
    }

    @Test
    fun pickingTheRootGrantsItAndItsArrowExpandsIt() {
        val f = AppFixture(listOf("DCIM/a.jpg", "Music/"))
        val main = f.startMain()
        // Each root has its own request code: 315 here for the primary volume, 316 below for the
        // card.
        assertEquals(315, tapRoot(f, main, "Internal storage", R.string.treeHelpMainStorage, f.primary))
        val tree = DocumentUris.pathToTreeUri(f.primary.path)
        Device.answerPicker(main, tree)
        assertNull(AppApplication.getStorageHelper())
        // Exactly one persisted permission, for the root's tree URI.
        assertEquals(listOf(tree), f.app.contentResolver.persistedUriPermissions.map { it.uri })
        // The grant makes the root's sub-folders load, which the arrow tap then shows.
        assertTrue(Device.runUntil { f.model.getDirListView()[0].hasChildren() })
        f.rows(main)[0].findViewById<View>(R.id.OpenCloseMark).performClick()
        assertTrue(Device.runUntil { names(f, main) == listOf("Internal storage", "DCIM", "Music") })
    }

    @Test
    fun cancelledPickerOffersRetryAndCancel() {
        val f = AppFixture(listOf("DCIM/"), cardFiles = listOf("Music/"))
        val main = f.startMain()
        assertEquals(316, tapRoot(f, main, "External storage", R.string.treeHelpExtStorage, f.card!!))
        Device.answerPicker(main, null)
        // A cancelled picker yields the rationale and the footer, separated by a blank line.
        assertEquals(main.getString(R.string.rationaleStorage) + "\n\n" + main.getString(R.string.MessageFooter), message())
        click(DialogInterface.BUTTON_POSITIVE)
        // Retry relaunches the picker with the same request code.
        assertEquals(316, pickerCode(main, f.card!!))
        Device.answerPicker(main, null)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertNull(AppApplication.getStorageHelper())
        // After Cancel, no request helper is left and no further picker is launched.
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
    }

    /** Picks a sub-folder of [root]: the "not granted" dialog names [label]; Retry opens the picker, Cancel ends the request. */
    private fun pickSubFolder(f: AppFixture, main: MainActivity, name: String, help: Int, root: File, label: Int) {
        // Each root in these fixtures holds one entry, so [0] is that folder, a sub-folder of the
        // root rather than the root.
        val other = DocumentUris.pathToTreeUri(root.listFiles()!![0].path)
        tapRoot(f, main, name, help, root)
        Device.answerPicker(main, other)
        // The dialog's text starts with the not-granted message naming the storage's label, so
        // card and primary can be told apart.
        assertTrue(message().startsWith(main.getString(R.string.CheckNotGranted, main.getString(label))))
        click(DialogInterface.BUTTON_POSITIVE)
        pickerCode(main, root)
        Device.answerPicker(main, other)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertNull(AppApplication.getStorageHelper())
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
    }

    @Test
    fun anotherFolderIsNotGrantedAndNamesTheStorage() {
        val f = AppFixture(listOf("DCIM/"), cardFiles = listOf("Music/"))
        val main = f.startMain()
        pickSubFolder(f, main, "External storage", R.string.treeHelpExtStorage, f.card!!, R.string.RemovableStorage)
        // The second root can be tapped on the same screen only because the first request fully
        // ended, with its helper cleared.
        pickSubFolder(f, main, "Internal storage", R.string.treeHelpMainStorage, f.primary, R.string.InternalStorage)
    }
}
