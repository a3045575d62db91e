package data.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** A coroutine context element naming the dispatcher of the transaction it runs in ([b]). */
class c0_2(private val dispatcher: CoroutineContext) : AbstractCoroutineContextElement(c) {
    fun b() = dispatcher

    companion object c : CoroutineContext.Key<c0_2>
}
