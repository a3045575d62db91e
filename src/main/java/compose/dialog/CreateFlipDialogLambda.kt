package compose.dialog

import androidx.compose.runtime.Composer as k_2
import d0.p1_2
import i0.D
import i0.i
import i0.m_2
import kotlin.jvm.internal.Lambda
import r1.h_2

internal object CreateFlipDialogLambda : Lambda<Unit>(2), Function2<k_2, Int, Unit> {
    fun Content(composer: k_2, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.i()) {
            composer.D()
            return
        }
        if (m_2.O()) {
            m_2.Z(-944888301, changed, -1, "com.flipboard.flip_compose.dialog.ComposableSingletons\$CreateFlipDialogKt.lambda-1.<anonymous> (CreateFlipDialog.kt:483)")
        }
        p1_2.c(h_2.a(resources.Strings.createFlipLabel, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 0, 0, 65534)
        // Uses the same check as the opening call above, so the two calls stay paired.
        if (m_2.O()) {
            m_2.Y()
        }
    }

    override fun invoke(composer: k_2, changed: Int) {
        Content(composer,changed)
    }
}
