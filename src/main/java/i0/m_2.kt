package i0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Compose's trace calls under the names that the compiled-form lambdas (compose.dialog) use. */
object m_2 {
    fun O() = isTraceInProgress()
    fun Z(key: Int, dirty1: Int, dirty2: Int, info: String) = traceEventStart(key, dirty1, dirty2, info)
    fun Y() = traceEventEnd()
}

/** Composer.skipping and skipToGroupEnd() under their compiled-form names. */
fun Composer.i() = skipping
fun Composer.D() = skipToGroupEnd()

/** Runs [content] with a composer passed by hand, as compiled code calls a composable. */
@Suppress("UNCHECKED_CAST")
fun <T> Composer.invokeComposable(content: @Composable () -> T): T = (content as (Composer, Int) -> T)(this, 0)
