package data.coroutines

import android.os.CancellationSignal
import java.util.concurrent.Callable
import data.coroutines.c0_2
import data.coroutines.g_2
import data.coroutines.v_2
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class CoroutineDbExecutor {
    companion object ExecuteHelper {
        @JvmStatic
        suspend fun <R> execute(
            db: v_2,
            inTransaction: Boolean,
            signal: CancellationSignal?,
            callable: Callable<R>
        ): R {
            // When both db.z() and db.t() hold, the callable runs directly on the caller's thread,
            // with no dispatch and no cancellation hook.
            if (db.z() && db.t()) {
                return callable.call()
            }
            // A context element keyed by c0_2.c in the caller's coroutine takes precedence. Only
            // without it does inTransaction choose between g_2.b and g_2.a.
            val context = coroutineContext[c0_2.c]?.b()
                ?: if (inTransaction) g_2.b(db) else g_2.a(db)
            return suspendCancellableCoroutine { cancellableContinuation ->
                val job = GlobalScope.launch(context) {
                    try {
                        // The callable's exception goes to the suspended caller, not to the
                        // launched job.
                        cancellableContinuation.resume(callable.call())
                    } catch (e: Exception) {
                        cancellableContinuation.resumeWithException(e)
                    }
                }
                cancellableContinuation.invokeOnCancellation {
                    // A failing signal.cancel() is swallowed so that job.cancel() still runs.
                    try {
                        signal?.cancel()
                    } catch (ignored: Throwable) {
                        // ignore
                    }
                    job.cancel()
                }
            }
        }

        @JvmStatic
        suspend fun <R> executeWithoutSignal(
            db: v_2,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            if (db.z() && db.t()) {
                return callable.call()
            }
            val context = coroutineContext[c0_2.c]?.b()
                ?: if (inTransaction) g_2.b(db) else g_2.a(db)
            return withContext(context) {
                callable.call()
            }
        }
    }
}
