package flipboard.gui

import flipboard.activities.FlipboardActivity

/** Shows a short message over the screen. */
fun showStatusMessage(activity: FlipboardActivity, message: String) = activity.toaster().show(message)
