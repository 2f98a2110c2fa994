/*
 * Binds the guardian-confirmation checkbox to the shared guardian state, with input locked while
 * busy.
 */
package com.briteto.babylog.privacy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun GuardianConsentChoice(
    guardian: MutableState<Boolean>,
    busy: Boolean,
) {
    ConsentChoice(
        checked = guardian.value,
        onCheckedChange = { guardian.value = it },
        text = "我是宝宝的监护人，或已获得监护人授权及相应同意的照护人。",
        tag = "consent-guardian",
        enabled = !busy,
    )
}
