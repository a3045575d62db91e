package flipboard.gui

import android.app.Activity
import android.widget.Toast

/** Shows a short message over the screen. */
fun showStatusMessage(activity: Activity, message: String) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
