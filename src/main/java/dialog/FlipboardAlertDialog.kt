/*
 * Wraps Material's AlertDialog with a confirm and a dismiss text button built from the given
 * labels and handlers. A tap outside the dialog or the back key calls onDismissRequest, which does
 * nothing by default. The dismiss button shares that handler unless a separate onDismissClick is
 * passed.
 */
package dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/** A two-button dialog; the dismiss button calls [onDismissClick], which defaults to [onDismissRequest]. */
@Composable
fun FlipboardAlertDialog(
    onConfirmClick: () -> Unit,
    confirmButtonText: String,
    dismissButtonText: String,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    onDismissRequest: () -> Unit = {},
    onDismissClick: () -> Unit = onDismissRequest,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onConfirmClick) { Text(confirmButtonText) } },
        dismissButton = { TextButton(onDismissClick) { Text(dismissButtonText) } },
        title = title,
        text = text,
    )
}
