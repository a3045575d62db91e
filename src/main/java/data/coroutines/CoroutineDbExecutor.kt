package data.coroutines

import android.os.CancellationSignal
import java.util.concurrent.Callable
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
            db: AppDatabase,
            inTransaction: Boolean,
            signal: CancellationSignal?,
            callable: Callable<R>
        ): R {
            // When the database is open and already in a transaction, the callable runs directly on
            // the caller's thread, with no dispatch and no cancellation hook.
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            // A transaction element in the caller's coroutine takes precedence. Only without it does
            // inTransaction choose between the transaction and the query dispatcher.
            val context = coroutineContext[TransactionElement]?.transactionDispatcher
                ?: if (inTransaction) db.transactionDispatcher else db.queryDispatcher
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
            db: AppDatabase,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            val context = coroutineContext[TransactionElement]?.transactionDispatcher
                ?: if (inTransaction) db.transactionDispatcher else db.queryDispatcher
            return withContext(context) {
                callable.call()
            }
        }
    }
}
