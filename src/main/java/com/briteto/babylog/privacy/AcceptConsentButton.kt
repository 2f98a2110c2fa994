/*
 * Draws a full-width accept button that calls onAccept and whose label depends on busy. The three
 * consent states are only read here, never written.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun AcceptConsentButton(
    busy: Boolean,
    onAccept: () -> Unit,
    policy: MutableState<Boolean>,
    guardian: MutableState<Boolean>,
    sensitive: MutableState<Boolean>,
) {
    // For example, policy and guardian true with sensitive false gives false, so the button stays
    // disabled. Busy being true also disables it.
    val canAccept = policy.value && guardian.value && sensitive.value && !busy
    Button(
        onClick = onAccept,
        enabled = canAccept,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("accept-privacy-consent"),
    ) { AcceptConsentLabel(busy) }
}
