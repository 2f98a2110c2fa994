/*
 * Shows a cancel button that calls onDismiss and is disabled while busy.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun BabyProfilePageContent(onDismiss: () -> Unit, busy: Boolean) = TextButton(
    onClick = onDismiss,
    enabled = !busy
) { Text("取消") }
