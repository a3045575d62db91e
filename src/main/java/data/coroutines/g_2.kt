package data.coroutines

import kotlin.coroutines.CoroutineContext

/** Where database work runs: [a] for queries, [b] for transactions. */
object g_2 {
    fun a(db: v_2): CoroutineContext = db.queryDispatcher

    fun b(db: v_2): CoroutineContext = db.transactionDispatcher
}
