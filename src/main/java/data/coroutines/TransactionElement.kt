package data.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** A coroutine context element naming the dispatcher of the transaction it runs in. */
class TransactionElement(val transactionDispatcher: CoroutineContext) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TransactionElement>
}
