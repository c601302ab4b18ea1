/*
 * Plain stand-in for the ads kit's consent helper (consent services are not rebuilt here):
 * consent is asked and given at once, and its form is a plain dialog.
 */
package core.kit.ads.consent

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Calls [onConsent] with itself, the consent string and its parameters once consent is known.
 */
class ConsentHelper(private val activity: Activity, onConsent: (ConsentHelper, String, String) -> Unit) {
    init {
        onConsent(this, CONSENT, "")
    }

    fun isPending(personalized: Boolean): Boolean = false

    /**
     * Runs [listener] once the consent check is finished, which it already is.
     */
    fun setOnFinished(listener: () -> Unit) {
        listener()
    }

    fun checkConsent(personalized: Boolean): Boolean = true

    fun showForm(onClosed: (() -> Unit)?) {
        AlertDialog.Builder(activity)
            .setTitle("Ads consent")
            .setMessage("You agreed to see ads.")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onClosed?.invoke() }
            .show()
    }

    companion object {
        private const val CONSENT = "given"

        /**
         * Bit 0 of [mask] means the listener argument was left out.
         */
        @JvmStatic
        fun showFormDefault(helper: ConsentHelper, onClosed: (() -> Unit)?, mask: Int, marker: Any?) {
            helper.showForm(if (mask and 1 != 0) null else onClosed)
        }
    }
}
