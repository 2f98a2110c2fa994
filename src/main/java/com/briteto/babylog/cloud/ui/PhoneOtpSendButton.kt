/*
 * Renders the send-code button, polling the caller's remainingSeconds for the current phone. The
 * label shows a countdown while a cooldown runs, and the button is disabled while busy or while
 * any seconds remain.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun PhoneOtpSendButton(
    phone: String,
    registering: Boolean,
    busy: Boolean,
    remainingSeconds: (String) -> Int,
    onClick: () -> Unit,
) {
    // Keyed on phone and busy, so changing either restarts the loop; the starting value is read at
    // once, so the first frame already shows the right state.
    val remaining by produceState(remainingSeconds(phone), phone, busy) {
        while (true) {
            value = remainingSeconds(phone)
            // A 250 ms poll keeps the shown count within a quarter second of the source.
            delay(250)
        }
    }
    val coolingDown = remaining > 0
    TextButton(
        onClick = onClick,
        enabled = !busy && remaining == 0,
        modifier = Modifier
            .padding(end = 4.dp)
            .testTag("cloud-send-code"),
    ) {
        Text(
            when {
                // While cooling down, the countdown label takes priority over the registering
                // label.
                coolingDown -> "${remaining}秒后重发"
                registering -> "注册并发送"
                else -> "获取验证码"
            },
        )
    }
}
