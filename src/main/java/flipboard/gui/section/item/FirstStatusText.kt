/*
 * Supplies a composable lambda that shows the resource string for the first status text without
 * any explicit style.
 */
package flipboard.gui.section.item

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import strings.R

@JvmField
internal val firstStatusTextContent: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.statusFirstText))
        }
