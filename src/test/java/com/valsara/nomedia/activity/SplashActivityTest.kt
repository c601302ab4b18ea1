/*
 * Checks the launch screen's two outcomes by advancing the main looper's clock with idleFor rather
 * than waiting in real time. With both storage permissions granted, it opens MainActivity after
 * its delay and finishes. With the permission refused, it walks through the rationale and denied
 * dialogs to a final alert that finishes the screen without ever starting MainActivity.
 */
package com.valsara.nomedia.activity

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.valsara.nomedia.activity.main.MainActivity
import com.valsara.nomedia.application.AppApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun startSplash(): ActivityController<SplashActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Advancing 2 s lets any delayed start fire before the caller looks at dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return splash
    }

    private fun clickLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedPermissionOpensMainAfterTheDelay() {
        assertTrue(RuntimeEnvironment.getApplication() is AppApplication)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing is started at 1900 ms but MainActivity is at 2000 ms, which places the delay in
        // (1900, 2000] ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPermissionShowsTheAlertWhichFinishes() {
        val splash = startSplash()
        val activity = splash.get()
        clickLatestDialog() // the rationale asks for the permission
        val request = shadowOf(activity).lastRequestedPermission
        // Answers denied for every requested permission, as the system would after a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        clickLatestDialog() // the system no longer asks: the denied explanation

        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing)
        // Coming back from the system dialog must neither ask again nor replace the alert: the
        // same instance stays latest and the screen keeps running.
        splash.pause().resume() // back from the system's permission dialog: not asked again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertSame(alert, ShadowDialog.getLatestDialog())
        assertFalse(activity.isFinishing)
        clickLatestDialog()
        assertTrue(activity.isFinishing)
        // Drains every started intent until none is left, so MainActivity being absent is checked
        // against all of them.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertFalse(MainActivity::class.java.name in started.toList())
    }
}
