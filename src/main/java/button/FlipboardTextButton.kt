/*
 * Builds Material text buttons whose colours are passed in by the caller. It also supplies a
 * secondary colour set, which takes its content colour from the app's secondary_button resource
 * and all other colours from the text-button defaults.
 */
package button

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import flipboard.app.R

object FlipboardButtonColors {
    @Composable
    fun secondary(): ButtonColors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.secondary_button))
}

@Composable
fun FlipboardTextButton(text: String, onClick: () -> Unit, modifier: Modifier, colors: ButtonColors) {
    // The label is the only content, drawn as plain Text.
    TextButton(onClick, modifier, colors = colors) { Text(text) }
}
