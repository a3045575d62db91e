package lk

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

object ViewHelper {
    /** The activity [view] is shown in: its context, unwrapped. */
    fun activityOf(view: View): Activity {
        var context = view.context
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        return context
    }
}
