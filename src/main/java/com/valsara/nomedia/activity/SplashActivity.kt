/*
 * Shows a splash screen, waits for the ad consent flow, then checks storage permission and either
 * opens MainActivity or asks for the permission. The path is onResume → checkPermissions →
 * delayStarting, which waits 2 seconds → checkStoragePermission. A result of the request arrives
 * in onPermissionResult. onCreate must assign storagePermission before onResume reads it. delayJob
 * and permissionRequested carry state between these steps.
 */
package com.valsara.nomedia.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.valsara.nomedia.R
import com.valsara.nomedia.activity.main.MainActivity
import com.panaustikx.smartalert.SmartAlert
import com.panaustikx.smartalert.SmartAlertType
import core.kit.ads.consent.ConsentHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import permission.storage.StoragePermission

class SplashActivity : AppCompatActivity(), StoragePermission.Listener {

    /**
     * The pending delayed check. It is cancelled before a new one starts, when the check runs
     * early, and in onDestroy, so at most one is outstanding.
     */
    private var delayJob: Job? = null
    private var permissionRequested = false
    /**
     * Assigned in onCreate, which runs before onResume, so every later reader finds it set.
     */
    private lateinit var storagePermission: StoragePermission

    private fun checkPermissions() {
        ConsentHelper(this) { helper, _, _ ->
            if (helper.isPending(false)) {
                helper.setOnFinished {
                    if (!helper.isPending(false)) {
                        delayStarting()
                    }
                }
            } else {
                delayStarting()
            }
        }

    }

    private fun delayStarting() {
        // Iniciar após delay
        delayJob?.cancel()
        // GlobalScope is not tied to this activity, which is why onDestroy cancels the job
        // explicitly.
        delayJob = GlobalScope.launch(Dispatchers.Main) {
            delay(2000)
            // Cleared first so the cancel at the start of checkStoragePermission does not target
            // this running coroutine.
            delayJob = null
            checkStoragePermission()
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack.
        finish()
    }


    private fun checkStoragePermission() {
        // A back press can call this during the delay; cancelling keeps the pending coroutine from
        // running a second check later.
        delayJob?.cancel()
        if (storagePermission.isGranted()) {
            openMainActivity()
        } else {
            permissionRequested = true
            storagePermission.request()
        }
    }

    override fun onPermissionResult(requestCode: Int, perms: Int) {
        // 314 is the request code given to StoragePermission.create in onCreate.
        if (requestCode == 314) {
            if (perms == 1) {
                openMainActivity()
            } else {

                // Any other result shows an alert, and closing it ends the activity.
                SmartAlert(
                    this,
                    SmartAlertType.Normal,
                    true,
                    true
                ).apply {
                    titleResource = R.string.sorry
                    textResource = R.string.needPerms
                    addButton(R.string.closeApp)
                    onClose {
                        this@SplashActivity.finish()
                    }
                    show()
                }
            }
        }
    }

    /**
     * Back does not leave the splash. It skips the remaining delay and checks the permission at
     * once.
     */
    override fun onBackPressed() {
        checkStoragePermission()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)


        storagePermission = StoragePermission.create(
            this,
            314,
            arrayOf(
                resources.getString(R.string.permNeeded),
                resources.getString(R.string.storePermHint),
                resources.getString(R.string.giveRight)
            ),
            arrayOf(
                resources.getString(R.string.permNeeded),
                resources.getString(R.string.sorryStorage),
                resources.getString(R.string.close)
            )
        )

    }

    override fun onDestroy() {
        super.onDestroy()

        delayJob?.cancel()
        delayJob = null
    }

    override fun onResume() {
        super.onResume()
        // The startup check and the delay start again on resume until the permission is asked
        // for, then only once it is granted (in the system settings): a refusal is not asked again.
        if (!permissionRequested || storagePermission.isGranted()) checkPermissions()
    }
}
