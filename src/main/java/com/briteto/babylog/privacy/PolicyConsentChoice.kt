/*
 * Binds the notice-agreement checkbox to the shared policy state, with input locked while busy.
 */
package com.briteto.babylog.privacy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PolicyConsentChoice(
    policy: MutableState<Boolean>,
    busy: Boolean,
) {
    ConsentChoice(
        checked = policy.value,
        onCheckedChange = { policy.value = it },
        text = "我已阅读并同意隐私与儿童资料说明，选择本机记录所需的处理。",
        tag = "consent-policy",
        enabled = !busy,
    )
}
