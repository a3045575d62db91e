package dk

import android.content.Context
import flipboard.async.observeOnMainThread
import flipboard.async.subscribeOnIo
import io.reactivex.Observable
import util.getDrawableCompat

object Utils {
    fun loadDrawable(context: Context, drawableId: Int) = getDrawableCompat(context, drawableId)

    fun <T> subscribeOnIo(observable: Observable<T>) = observable.subscribeOnIo()

    /** At most the first value: a one-shot lookup. */
    fun <T> toSingle(observable: Observable<T>): Observable<T> = observable.take(1)
}

/** Runs [block] on the main thread with each value. */
fun <T> Observable<T>.then(block: (T) -> Unit): Observable<T> = observeOnMainThread().doOnNext(block)
