package com.briteto.babylog.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme

// Why the widget can't be set up yet: it needs a signed-in account that accepted cloud sync.
@Composable
internal fun WidgetConfigureSignInHint(kind: WidgetKind) {
    Text(
        text = if (kind == WidgetKind.QUICK_RECORD) {
            "登录宝记并开启云同步后，才能用快捷记录小组件记录宝宝。"
        } else {
            "登录宝记并开启云同步后，小组件才能显示宝宝的状态。"
        },
        modifier = Modifier.padding(16.dp).testTag("widget-config-sign-in-hint"),
        style = MaterialTheme.typography.bodyMedium,
        color = BabyLogTheme.colors.secondaryText,
    )
}
