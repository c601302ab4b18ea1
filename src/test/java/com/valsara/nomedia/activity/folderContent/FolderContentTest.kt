/*
 * Tests the media grid screen reached by long-pressing a folder row on the main screen. openDcim
 * builds the fixture, grants the primary volume, expands its root, long-presses DCIM and starts
 * FolderContentActivity with the intent the main screen produced. cells measures and lays out the
 * grid at a fixed 1080 by 1920 pixels, so its children exist without a real window. The tests
 * check which files get cells and which icons they show, the progress and empty views, the column
 * count and the rate menu item.
 */
package com.valsara.nomedia.activity.folderContent

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valsara.nomedia.R
import device.standin.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class FolderContentTest {
    /** Long-presses the folder "DCIM" of the main screen and opens the content screen it starts. */
    private fun openDcim(files: List<String>): FolderContentActivity {
        val fixture = AppFixture(files)
        fixture.grant(fixture.primary)
        val main = fixture.startMain()
        fixture.rows(main)[0].findViewById<View>(R.id.OpenCloseMark).performClick()
        fun dcim() = fixture.rows(main).firstOrNull { it.findViewById<TextView>(R.id.folderName).text == "DCIM" }
        // check throws with this message if the root never listed DCIM, rather than failing later
        // on a null row.
        check(Device.runUntil { dcim() != null }) { "The root did not open" }
        dcim()!!.performLongClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(FolderContentActivity::class.java, intent).setup().get()
    }

    private fun cells(activity: FolderContentActivity): List<View> {
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Without an explicit measure and layout pass, the RecyclerView creates no child views in
        // the test.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    @Test
    fun longPressShowsOneCellPerMediaFile() {
        // Of six files only the jpg, png, mp4 and mp3 get cells; the text file and the
        // dot-prefixed image are left out.
        val activity = openDcim(listOf("DCIM/a.jpg", "DCIM/b.png", "DCIM/c.mp4", "DCIM/d.mp3", "DCIM/e.txt", "DCIM/.f.jpg"))
        assertTrue(Device.runUntil { cells(activity).size == 4 })
        // A condition that never holds makes this a fixed 500 ms pass, so any later change to the
        // cells has landed before the icons are compared.
        Device.runUntil(500) { false }
        val icons = listOf(R.drawable.image_icon, R.drawable.image_icon, R.drawable.video_icon, R.drawable.audio_icon)
        // Compared by constantState because each getDrawable call returns a separate instance of
        // the same resource.
        assertEquals(icons.map { activity.getDrawable(it)!!.constantState }, cells(activity).map { it.findViewById<ImageView>(R.id.thumbnail).drawable.constantState })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        val width = activity.resources.displayMetrics.let { it.widthPixels / it.density }
        // Columns are the display width in dp divided by 96 and rounded; for example 360 dp gives
        // 3.75, so 4 columns.
        assertEquals(Math.round(width / 96), (activity.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun folderWithoutMediaShowsEmptyView() {
        val activity = openDcim(listOf("DCIM/notes.txt"))
        assertTrue(Device.runUntil { activity.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        assertEquals(0, cells(activity).size)
    }

    @Test
    fun rateOpensStorePageAndMenuFollowsTheKits() {
        val activity = openDcim(listOf("DCIM/a.jpg"))
        // Builds and prepares the options menu by hand, as the framework would on display.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it); activity.onPrepareOptionsMenu(it) }
        assertEquals(listOf(true, true), listOf(R.id.action_rate, R.id.action_ads).map { menu.findItem(it).isVisible })
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_rate)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(activity.getString(R.string.store_uri_g)), started.data)
        activity.onPrepareOptionsMenu(menu)
        // Once rating has been done, preparing the menu again hides the rate item.
        assertEquals(false, menu.findItem(R.id.action_rate).isVisible)
    }
}
