/*
 * Gives each slot style its Material typography: Header uses h6, and Centered uses body1 with
 * centred alignment; style() reads MaterialTheme, so it can only run inside composition.
 */
package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

/** Text styles of the commentary sheet's slots. */
enum class TextStyles {
    Header, Centered;

    @Composable
    fun style(): TextStyle = when (this) {
        Header -> MaterialTheme.typography.h6
        Centered -> MaterialTheme.typography.body1.copy(textAlign = TextAlign.Center)
    }
}
