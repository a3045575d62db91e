package flipboard.gui.board

import android.webkit.WebView
import flipboard.model.Ad
import flipboard.service.AdManager

object BoardAdUtil {
    /** Destroys the web view an ad was shown in. */
    fun releaseWebView(adHolder: AdManager.AdHolder) {
        (adHolder.view as? WebView)?.destroy()
        adHolder.view = null
    }

    /** An ad with brand-safety keys may only sit next to safe pages. */
    fun isBrandSafetyAd(ad: Ad) = ad.brand_safety_keys != null
}
