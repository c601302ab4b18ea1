/*
 * Plain stand-in for the ads kit's application base (ad and billing services are not rebuilt here).
 */
package core.kit.ads.premium

import android.app.Application

open class PremiumApplication : Application()
