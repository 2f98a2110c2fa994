/*
 * Draws a full-width outlined button that declines consent and switches to a demo flow by calling
 * onDecline.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun DeclineConsentButton(
    busy: Boolean,
    onDecline: () -> Unit,
) {
    OutlinedButton(
        onClick = onDecline,
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("decline-privacy-consent"),
    ) { Text("暂不同意，改用演示流程") }
}
