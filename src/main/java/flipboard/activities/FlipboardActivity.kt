package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle

/** Base of the app's screens. */
open class FlipboardActivity : ComponentActivity() {
    /** Whether another of the app's screens started this one, as its intent says (false when it doesn't say). */
    val launchedByFlipboardActivity get() = intent.getBooleanExtra("launched_by_flipboard_activity", false)

    // --- commentary sheet ---
    open fun getPageName(): String? = null

    fun isActive() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
