package permission.storage

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Asks for the storage permission, explaining first, and answers the activity, which is the
 * [Listener]. Texts are [title, message, button]: [rationale] before asking, [denied] when the
 * system no longer asks.
 */
class StoragePermission private constructor(
    private val activity: FragmentActivity,
    private val requestCode: Int,
    private val rationale: Array<String>,
    private val denied: Array<String>
) {
    interface Listener {
        fun onPermissionResult(requestCode: Int, perms: Int)
    }

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        when {
            isGranted() -> answer(1)
            ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0]) -> answer(0)
            else -> show(denied) { answer(0) }
        }
    }

    private fun answer(result: Int) = (activity as Listener).onPermissionResult(requestCode, result)

    private fun show(texts: Array<String>, onButton: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(texts[0])
            .setMessage(texts[1])
            .setCancelable(false)
            .setPositiveButton(texts[2]) { _, _ -> onButton() }
            .show()
    }

    fun isGranted(): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun request() {
        show(rationale) { launcher.launch(PERMISSIONS) }
    }

    companion object {
        private val PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Must be called before the activity starts, as it registers for the permission result.
         */
        @JvmStatic
        fun create(activity: FragmentActivity, requestCode: Int, rationale: Array<String>, denied: Array<String>) =
            StoragePermission(activity, requestCode, rationale, denied)
    }
}
