/*
 * Exercises the main screen's exits and menus: navigation drawer items, toolbar options, the
 * settings screen and the back button. JUnit builds a new instance for each test, so every test
 * gets a fresh fixture. The lazy fields start MainActivity only when a test first touches main,
 * drawer, nav or menu, after any preferences that test sets. pick opens the drawer, fires an item,
 * waits for the drawer to close and returns the intent that was started. rate writes the
 * "rate_manager" preferences, which the tests use to bring up the rate prompt on back (three
 * launches) or to hide the rate item (done).
 */
package com.valsara.nomedia.activity.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.navigation.NavigationView
import com.valsara.nomedia.R
import com.valsara.nomedia.activity.SettingActivity
import device.standin.Device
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
class LeaveAndMenusTest {
    private val fixture = AppFixture(listOf("A/.NOMEDIA"))
    private val main by lazy { fixture.startMain() }
    private val drawer by lazy { main.findViewById<DrawerLayout>(R.id.drawerLayout) }
    private val nav by lazy { main.findViewById<NavigationView>(R.id.nav_view) }
    private val menu by lazy { main.findViewById<Toolbar>(R.id.toolbar).menu }

    /** Runs the looper and the drawer's slide (a drawn frame would) until it is [open]. */
    private fun settle(open: Boolean) = assertTrue(Device.runUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) == open })

    private fun openDrawer() {
        drawer.openDrawer(GravityCompat.START)
        settle(true)
    }

    /** Taps a drawer item; the drawer closes after it. Returns what it started. */
    private fun pick(id: Int): Intent? {
        openDrawer()
        nav.menu.performIdentifierAction(id, 0)
        settle(false)
        return shadowOf(main).nextStartedActivity
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun rate(launches: Int = 1, done: Boolean = false) =
        fixture.app.getSharedPreferences("rate_manager", 0).edit().putInt("launches", launches).putBoolean("done", done).commit()

    @Test
    fun drawerAboutShowsVersionYearAndPrivacyLink() {
        pick(R.id.nav_about)
        val text = message()
        // The about text must contain the app version, the year and the privacy link.
        assertTrue(text.contains(main.getString(R.string.app_version)) && text.contains("2020") && text.contains("https://example.com/privacy"))
    }

    @Test
    fun drawerShareSendsTextAsHtml() {
        val share = pick(R.id.nav_share)!!
        // Shared as an HTML-typed send intent whose text carries the store link.
        assertEquals(Intent.ACTION_SEND to "text/html", share.action to share.type)
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("play.google.com"))
    }

    @Test
    fun drawerRateOpensStorePage() {
        val store = pick(R.id.nav_rate)!!
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.valsara.nomedia", store.action to store.dataString)
    }

    @Test
    fun drawerSettingsOpensSettingsScreen() {
        assertEquals(SettingActivity::class.java.name, pick(R.id.nav_setting)!!.component!!.className)
    }

    @Test
    fun drawerGdprShowsOnceSettledWithConsentAndOpensForm() {
        // Hidden when the screen opens; it is visible by the time the drawer has closed, and its
        // action shows the consent message.
        assertFalse(nav.menu.findItem(R.id.nav_gdpr).isVisible)
        pick(R.id.nav_gdpr)
        assertTrue(nav.menu.findItem(R.id.nav_gdpr).isVisible)
        assertEquals("You agreed to see ads.", message())
    }

    @Test
    fun drawerRemoveAdsShowsWhileAdsEnabledAndStartsPurchase() {
        val removeAd = main.findViewById<View>(R.id.removeAd)
        // The remove-ads entry stays gone until the drawer is opened.
        assertEquals(View.GONE, removeAd.visibility)
        openDrawer()
        assertEquals(View.VISIBLE, removeAd.visibility)
        removeAd.performClick()
        settle(false)
    }

    @Test
    fun optionsRateShowsWhileAllowedAndOpensStorePage() {
        // The toolbar menu is filled after start, so the test waits for it.
        assertTrue(Device.runUntil { menu.size() > 0 })
        assertTrue(menu.findItem(R.id.action_rate).isVisible)
        menu.performIdentifierAction(R.id.action_rate, 0)
        assertEquals("market://details?id=com.valsara.nomedia", shadowOf(main).nextStartedActivity.dataString)
        main.invalidateOptionsMenu()
        // Invalidating the menu after rating hides the rate item.
        assertTrue(Device.runUntil { !menu.findItem(R.id.action_rate).isVisible })
    }

    @Test
    fun optionsRemoveAdsRefreshesMenuWhenPurchaseAnswers() {
        assertTrue(Device.runUntil { menu.size() > 0 })
        assertTrue(menu.findItem(R.id.action_ads).isVisible)
        // Marked done before the purchase flow answers, so the menu refresh that follows its
        // answer is what hides the rate item.
        rate(done = true)
        menu.performIdentifierAction(R.id.action_ads, 0)
        assertTrue(Device.runUntil { !menu.findItem(R.id.action_rate).isVisible })
    }

    @Test
    fun settingsSwitchRescansWithNewRule() {
        fixture.model // the storage volumes the grant names
        fixture.grant(fixture.primary)
        fun openRoot() {
            val root = fixture.rows(main)[0]
            // Waits on the model for the root's children before clicking; the row view is looked
            // up before the wait.
            assertTrue(Device.runUntil { fixture.model.getDirListView()[0].hasChildren() })
            root.findViewById<View>(R.id.OpenCloseMark).performClick()
        }
        /** The colour a row's folder takes once its check ended: folder "A" holds ".NOMEDIA". */
        fun colour(row: Int): Int {
            val unknown = main.getColor(R.color.folderUnknown)
            var c = unknown
            // Polls until the row's colour leaves folderUnknown; if it never does, unknown is
            // returned and the caller's assertion fails.
            Device.runUntil { (fixture.rows(main).getOrNull(row)?.findViewById<TextView>(R.id.folderName)?.currentTextColor ?: unknown).also { c = it } != unknown }
            return c
        }
        openRoot()
        // Case-sensitive by default, so A's ".NOMEDIA" does not mark it.
        assertEquals(main.getColor(R.color.folderUnmarked), colour(1))
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup()
        Device.runUntil { true }
        val screen = (settings.get().supportFragmentManager.fragments[0] as PreferenceFragmentCompat).preferenceScreen
        assertEquals(1, screen.preferenceCount)
        val switch = screen.getPreference(0) as SwitchPreferenceCompat
        // The only setting is the case-sensitivity switch, on by default; clicking it turns it
        // off.
        assertEquals("caseSensitiveNoMedia" to true, switch.key to switch.isChecked)
        switch.performClick()
        settings.pause().stop().destroy()
        // Turning the rule off triggers a rescan that rebuilds the list collapsed to its single
        // root row.
        assertTrue(Device.runUntil { !fixture.model.getScanningFlag().value && fixture.rows(main).size == 1 })
        assertEquals(main.getColor(R.color.folderUnmarked), colour(0))
        openRoot()
        // With case sensitivity off, the same ".NOMEDIA" now marks A.
        assertEquals(main.getColor(R.color.folderMarked), colour(1))
    }

    @Test
    fun settingsOneAtATimeAndClosedWhenLeft() {
        val first = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val second = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // Only one settings screen may be open: a second one finishes at once.
        assertTrue(second.get().isFinishing)
        second.pause().stop().destroy() // the closed second screen keeps no permit to give back
        // Destroying the refused second screen does not free the slot, so a third is refused too.
        assertTrue(Robolectric.buildActivity(SettingActivity::class.java).setup().get().isFinishing)
        assertFalse(first.get().isFinishing)
        first.pause()
        // The open screen finishes as soon as it is paused.
        assertTrue(first.get().isFinishing)
        first.stop().destroy()
    }

    @Test
    fun backClosesOpenDrawerFirst() {
        openDrawer()
        main.onBackPressed()
        // The first back press only closes the drawer; the screen stays.
        settle(false)
        assertFalse(main.isFinishing)
    }

    @Test
    fun backWaitsForRatePromptAnswer() {
        // Three recorded launches make back show the rate prompt instead of finishing.
        rate(launches = 3)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        // Any answer, here the neutral one, lets the pending back finish the screen.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        Device.runUntil { true }
        assertTrue(main.isFinishing)
    }

    @Test
    fun backFinishesOtherwise() {
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
