package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

object AppTheme {
    object TextStyles {
        @Composable
        fun dropdownItem(): TextStyle = MaterialTheme.typography.body1
    }
}
