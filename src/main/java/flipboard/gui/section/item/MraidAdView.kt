package flipboard.gui.section.item

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem
import flipboard.service.Section

/** A web view showing an MRAID ad item's page; tells when the page has loaded. */
class MraidAdView(context: Context) : WebView(context) {
    private var onLoaded: (() -> Unit)? = null

    init {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                onLoaded?.invoke()
            }
        }
    }

    fun setOnMraidViewLoaded(callback: () -> Unit) {
        onLoaded = callback
    }

    @Suppress("UNUSED_PARAMETER")
    fun load(baseUrl: String?, section: Section, item: FeedItem) {
        item.sourceURL?.let(::loadUrl)
    }
}
