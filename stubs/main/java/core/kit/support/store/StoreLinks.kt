/*
 * Stand-in for the store kit's store links (outside code that cannot be had here): a small
 * working replacement that opens the store page and shows the rate prompt.
 */
package core.kit.support.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

object StoreLinks {
    private const val STORE = "google"

    /**
     * The store page: the store's name goes through [selector] to a string resource holding its URI.
     */
    @JvmStatic
    fun getStoreUri(context: Context, selector: (String) -> Int): Uri? = Uri.parse(context.getString(selector(STORE)))

    @JvmStatic
    fun openStore(activity: Activity, selector: (String) -> Int) {
        getStoreUri(activity, selector)?.let { open(activity, it) }
    }

    private fun open(activity: Activity, uri: Uri) {
        RateManager.setDone(activity)
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Asks the user to rate the app at [uri]; [onDone] runs when the prompt closes, whatever the answer.
     */
    @JvmStatic
    fun showRatePrompt(activity: Activity, uri: Uri, onDone: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Rate this app")
            .setMessage("If you like the app, please rate it in the store.")
            .setPositiveButton("Rate") { _, _ -> open(activity, uri) }
            .setNeutralButton("Later", null)
            .setNegativeButton("Never") { _, _ -> RateManager.setDone(activity) }
            .setOnDismissListener { onDone() }
            .show()
    }
}
