package lk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

object CustomTabsOpener {
    /**
     * Opens [uri] in [customTabsIntent] (with [shareText] as its text) in the browser that can show
     * custom tabs; when there is none, [fallback] opens it instead.
     */
    fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, shareText: String?, fallback: (Activity, Uri) -> Unit) {
        val browser = CustomTabsClient.getPackageName(activity, null)
        if (browser == null) {
            fallback(activity, uri)
        } else {
            customTabsIntent.intent.setPackage(browser).putExtra(Intent.EXTRA_TEXT, shareText)
            customTabsIntent.launchUrl(activity, uri)
        }
    }
}
