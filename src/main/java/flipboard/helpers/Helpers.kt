package flipboard.helpers

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.app.R
import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/** Stops the events when [activity] is destroyed. Call on the main thread. */
fun <T> Observable<T>.bindTo(activity: ComponentActivity): Observable<T> = takeUntil(Observable.create<Unit> { emitter ->
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit) }
    activity.lifecycle.addObserver(observer)
    emitter.setCancellable { activity.runOnUiThread { activity.lifecycle.removeObserver(observer) } }
})

/** Sends a caught error, and what was known about it, to the crash log. */
fun reportNonFatal(error: Throwable, message: String? = null) {
    Log.w("nonfatal", message, error)
    val crashlytics = FirebaseCrashlytics.getInstance()
    message?.let { crashlytics.log(it) }
    crashlytics.recordException(error)
}

/**
 * Whether to ask for a rating: once the app has started "rate_me_launches" times and "rate_me_days"
 * have passed since it last asked ("rate_launch", "rate_time").
 */
fun shouldShowRateMe(): Boolean {
    val manager = FlipboardManager.instance
    val prefs = manager.sharedPreferences
    val launches = prefs.getInt("rate_me_launches", manager.resources.getInteger(R.integer.rate_me_launches))
    val days = prefs.getInt("rate_me_days", manager.resources.getInteger(R.integer.rate_me_days))
    return manager.launchCount - prefs.getInt("rate_launch", 0) >= launches &&
        System.currentTimeMillis() - prefs.getLong("rate_time", 0) >= TimeUnit.DAYS.toMillis(days.toLong())
}

/** The items that are on none of [groups]. */
fun Sequence<FeedItem>.withoutItemsIn(groups: List<Group>): Sequence<FeedItem> {
    val grouped = groups.flatMapTo(HashSet()) { it.items }
    return filter { it !in grouped }
}
