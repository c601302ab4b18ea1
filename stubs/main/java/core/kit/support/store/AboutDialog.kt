/*
 * Stand-in for the store kit's about dialog (outside code that cannot be had here): a small
 * working replacement on the platform's AlertDialog.
 */
package core.kit.support.store

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

object AboutDialog {
    /**
     * Shows the app's name, [version] and copyright [year], with a button that opens the privacy
     * page whose URL is the string [urlRes].
     */
    @JvmStatic
    fun show(activity: Activity, version: String, year: Int, urlRes: Int) {
        val url = activity.getString(urlRes)
        AlertDialog.Builder(activity)
            .setTitle(activity.applicationInfo.loadLabel(activity.packageManager))
            .setMessage("Version $version\n© $year\n\n$url")
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton("Privacy policy") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            .show()
    }
}
