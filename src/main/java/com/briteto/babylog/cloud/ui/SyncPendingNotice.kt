/*
 * Shows one line of body text in the secondary color inside a lazy list item, with the wording
 * chosen by whether the cloud state still holds pending operations.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.ui.BabyLogTheme

@Composable
internal fun LazyItemScope.SyncPendingNotice(
    state: CloudState,
) {
    // An empty list shows the all-synced message; any entry shows the saved-on-this-device notice
    // instead.
    Text(
        if (state.pendingOperations.isEmpty()) {
            "所有修改都已同步。"
        } else {
            "这些修改已保存在这台设备上，联网后会自动继续同步。需要核对的修改请逐条处理。"
        },
        color = BabyLogTheme.colors.secondaryText,
        style = MaterialTheme.typography.bodyMedium,
    )
}
