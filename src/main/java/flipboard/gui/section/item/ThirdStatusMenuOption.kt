package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import strings.R
import theme.AppTheme

// Label of the third entry in the status item's dropdown menu.
@JvmField
internal val thirdMenuOptionContent: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.statusMenuThirdOption),
                    style = AppTheme.TextStyles.dropdownItem())
        }
