/*
 * Plain stand-in for the ads kit's billing manager (billing services are not rebuilt here):
 * nothing is paid, so ads stay enabled and a purchase answers unpaid.
 */
package core.kit.ads.premium

import android.content.Context

class PremiumManager private constructor() {
    fun adsEnabled(): Boolean = true

    /**
     * Starts the purchase that removes ads; the stand-in answers unpaid at once.
     */
    fun removeAds(onResult: ((Boolean) -> Unit)?) {
        onResult?.invoke(false)
    }

    companion object {
        private val instance = PremiumManager()

        @JvmStatic
        fun get(context: Context): PremiumManager = instance
    }
}
