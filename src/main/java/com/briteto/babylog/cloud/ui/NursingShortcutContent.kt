/*
 * Lays out a dismissible nursing-timer shortcut row: a feeding badge, two lines of text, a start
 * button and a close button. The start button reports the click to the telemetry handle and then
 * calls actions.startNursing(). Closing flips the caller-supplied shortcutDismissed state. It also
 * stores a true flag in SharedPreferences under shortcutKey, but only when that key is non-null.
 * Only the start button is gated by enabled, so the row can still be dismissed while recording is
 * disabled.
 */
package com.briteto.babylog.cloud.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CareIconBadge

internal class NursingShortcutContent(
    private val recordEntry: TelemetryEntryHandle,
    private val actions: RecordActions,
    private val enabled: Boolean,
    private val shortcutKey: String?,
    private val shortcutPreferences: SharedPreferences,
    private val shortcutDismissed: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be invoked from inside a Column's
     * content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CareIconBadge(category = CareCategory.FEED, size = 36.dp)
            // weight(1f) gives the text column all leftover width, pushing both buttons to the
            // row's end edge.
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text("亲喂计时", style = MaterialTheme.typography.titleSmall)
                Text(
                    "开始时点一下，结束后自动记录",
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The minimum height of 48dp keeps the start button a full-size touch target, even
            // though its horizontal padding is reduced to 12dp.
            FilledTonalButton(
                onClick = {
                    recordEntry.click()
                    actions.startNursing()
                },
                modifier = Modifier.heightIn(min = 48.dp).testTag("cloud-add-NURSING"),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Text("开始") }
            // The preference write uses apply(), which commits asynchronously. The in-memory state
            // is set right after, so the row can react without waiting for the write.
            IconButton(
                onClick = {
                    // Remember the dismissal across launches when a preference key is available
                    shortcutKey?.let { shortcutPreferences.edit().putBoolean(it, true).apply() }
                    shortcutDismissed.value = true
                },
                modifier = Modifier.size(48.dp).testTag("home-dismiss-nursing-shortcut"),
            ) { Icon(Icons.Default.Close, contentDescription = "关闭亲喂快捷入口") }
        }
    }
}
