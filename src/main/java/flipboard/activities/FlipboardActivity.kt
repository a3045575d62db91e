package flipboard.activities

import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.Lifecycle

/** Base of the app's screens. */
open class FlipboardActivity : ComponentActivity() {
    /** Whether another of the app's screens started this one, as its intent says (false when it doesn't say). */
    val launchedByFlipboardActivity get() = intent.getBooleanExtra("launched_by_flipboard_activity", false)

    // --- commentary sheet ---
    open fun getPageName(): String? = null

    fun isActive() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    // --- opening items: the view listener, the custom tabs session, toasts
    /** Told when the screen gives way to an item it opened (enter) and when it shows again (exit). */
    interface ViewListener {
        fun onEnter()
        fun onExit()
    }

    /** Set before an item opens over this screen; cleared once it exits. */
    var viewListener: ViewListener? = null
    private var customTabsSession: CustomTabsSession? = null
    private var customTabsConnection: CustomTabsServiceConnection? = null

    /** The session with the browser that shows custom tabs: null until it is bound, and without such a browser. */
    fun customTabsSession() = customTabsSession

    override fun onStart() {
        super.onStart()
        val browser = CustomTabsClient.getPackageName(this, null) ?: return
        if (customTabsConnection != null) return
        customTabsConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                customTabsSession = client.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                customTabsSession = null
            }
        }.also { CustomTabsClient.bindCustomTabsService(this, browser, it) }
    }

    override fun onStop() {
        super.onStop()
        viewListener?.onEnter()
    }

    override fun onRestart() {
        super.onRestart()
        viewListener?.onExit()
        viewListener = null
    }

    override fun onDestroy() {
        customTabsConnection?.let(::unbindService)
        super.onDestroy()
    }

    fun toaster() = Toaster(this)

    class Toaster(private val context: Context) {
        fun show(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
