/*
 * Plain stand-in for the ads kit's activity base (ad services are not rebuilt here): an
 * AppCompatActivity that shows no ads.
 */
package core.kit.ads.activity

import androidx.appcompat.app.AppCompatActivity

open class AdActivity : AppCompatActivity() {
    /**
     * The kit sets up its ad views for the options menu here; the stand-in has none.
     */
    fun onCreateOptionsMenuSetup() {
    }
}
