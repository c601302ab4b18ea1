package app.folder.tree

import android.widget.TextView
import com.valsara.nomedia.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun freshStartShowsOneRowPerStorageRoot() {
        val fixture = AppFixture(listOf("DCIM/a.jpg"), cardFiles = listOf("Music/"))
        val main = fixture.startMain()
        assertEquals(listOf("External storage", "Internal storage"), fixture.rows(main).map { it.findViewById<TextView>(R.id.folderName).text.toString() })
    }
}
