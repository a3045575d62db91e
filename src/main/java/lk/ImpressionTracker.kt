package lk

import android.app.Activity
import android.view.View

/** Records the views that were seen on screen, in order. */
object ImpressionTracker {
    val impressions = mutableListOf<View>()

    fun trackImpression(activity: Activity, view: View) {
        impressions += view
    }
}
