/*
 * Renders the create-flip label as a Text, with its string read from resources, as a single shared
 * composable lambda object. Compose calls invoke with a composer and a change mask, and invoke
 * hands both to Content. Content returns early through skipToGroupEnd when the mask shows nothing
 * changed and the composer allows skipping. Otherwise it emits the Text, wrapped in trace start
 * and end events whenever tracing is in progress.
 */
package compose.dialog

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import kotlin.jvm.internal.Lambda

internal object CreateFlipDialogLambda : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    fun Content(composer: Composer, changed: Int) {
        // Nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-944888301, changed, -1, "com.flipboard.flip_compose.dialog.ComposableSingletons\$CreateFlipDialogKt.lambda-1.<anonymous> (CreateFlipDialog.kt:483)")
        }
        // invokeComposable calls the composable lambda directly on this composer with a change
        // mask of 0.
        composer.invokeComposable { Text(stringResource(resources.Strings.createFlipLabel)) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    override fun invoke(composer: Composer, changed: Int) {
        Content(composer,changed)
    }
}

/** Runs [content] with a composer passed by hand, as compiled code calls a composable. */
@Suppress("UNCHECKED_CAST")
private fun <T> Composer.invokeComposable(content: @Composable () -> T): T = (content as (Composer, Int) -> T)(this, 0)
