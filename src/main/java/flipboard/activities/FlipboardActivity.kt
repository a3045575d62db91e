package flipboard.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/** Base of the app's screens. */
open class FlipboardActivity : ComponentActivity() {
    /** Whether another of the app's screens started this one (false for the launcher or from outside the app). */
    val launchedByFlipboardActivity get() = intent.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false)

    /** Marks what it starts as launched by one of the app's screens, unless the intent says otherwise. */
    override fun startActivity(intent: Intent, options: Bundle?) {
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY)) intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
        super.startActivity(intent, options)
    }

    companion object {
        const val EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity"
    }
}
