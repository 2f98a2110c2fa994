/*
 * Renders the confirm action of a discard prompt: a text button that closes the prompt and then
 * either runs the external discard or simply dismisses.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DiscardConfirmButton(
    private val externalDiscardVisible: Boolean,
    private val discard: MutableState<Boolean>,
    private val onExternalDiscardConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The discard flag is cleared before either callback runs, so the prompt closes on both
        // paths.
        TextButton(
            onClick = {
                discard.value = false
                if (externalDiscardVisible) {
                    onExternalDiscardConfirm()
                } else {
                    onDismiss()
                }
            },
            content = { Text("放弃") },
        )
    }
}
