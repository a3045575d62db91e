package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle

/** Base of the app's screens. */
open class FlipboardActivity : ComponentActivity() {
    // --- commentary sheet ---
    open fun getPageName(): String? = null

    fun isActive() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
