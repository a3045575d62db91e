package r1

import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import i0.invokeComposable

/** stringResource in compiled form (composer passed by hand). */
object h_2 {
    fun a(id: Int, composer: Composer, changed: Int): String = composer.invokeComposable { stringResource(id) }
}
