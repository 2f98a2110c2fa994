/*
 * Binds the separate child and sensitive-health-data checkbox to the shared sensitive state, with
 * input locked while busy.
 */
package com.briteto.babylog.privacy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SensitiveConsentChoice(
    sensitive: MutableState<Boolean>,
    busy: Boolean,
) {
    ConsentChoice(
        checked = sensitive.value,
        onCheckedChange = { sensitive.value = it },
        text = "我单独同意在这台设备的本机记录范围内处理宝宝的儿童及敏感健康资料。",
        tag = "consent-sensitive",
        enabled = !busy,
    )
}
