/*
 * Draws a full-width text button that opens the privacy notice by setting the shared showNotice
 * flag. It is disabled while busy.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun ReadNoticeButton(
    busy: Boolean,
    showNotice: MutableState<Boolean>,
) {
    TextButton(
        onClick = { showNotice.value = true },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("read-privacy-notice"),
    ) { Text("阅读《隐私与儿童资料说明》") }
}
