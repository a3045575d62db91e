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

/** The app's Compose theme: Material's, as the commentary sheet shows it. */
@Composable
fun FlipboardTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

