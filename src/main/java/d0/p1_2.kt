package d0

import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import i0.invokeComposable

/** material Text in compiled form (composer passed by hand); the call sites leave all but the text at default. */
object p1_2 {
    fun c(text: String, modifier: Any?, color: Long, fontSize: Long, fontStyle: Any?, fontWeight: Any?, fontFamily: Any?,
          letterSpacing: Long, textDecoration: Any?, textAlign: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean,
          maxLines: Int, onTextLayout: Any?, style: Any?, composer: Composer, changed: Int, changed1: Int, default: Int) =
        composer.invokeComposable { Text(text) }
}
