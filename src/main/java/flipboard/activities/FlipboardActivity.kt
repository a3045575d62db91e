package flipboard.activities

import androidx.activity.ComponentActivity

/** Base of the app's screens. */
open class FlipboardActivity : ComponentActivity()
