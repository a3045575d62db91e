/*
 * Thread helpers: MainThread queues blocks on the main looper, and the Observable extensions move
 * delivery to the main thread or subscription to RxJava's io scheduler.
 */
package flipboard.async

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object MainThread {
    private val handler = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        // Queued through the handler, so the block runs later even when called on the main thread.
        handler.post(block)
    }
}

/** Delivers the events later, on the main thread. */
fun <T> Observable<T>.delayToMainThread(): Observable<T> = observeOnMainThread()

fun <T> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
