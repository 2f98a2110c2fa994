/*
 * Shows the screen where the user chooses what home-screen widgets display. WidgetSettingsPage
 * watches the coordinator's privacy settings and passes them, along with change callbacks, to the
 * stateless WidgetSettingsContent, which draws the display-mode and name groups. Each edit goes
 * back through updatePrivacySettings.
 */
package com.briteto.babylog.widget

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SubpageScaffold

import kotlinx.coroutines.Dispatchers

@Composable
fun WidgetSettingsPage(
    coordinator: WidgetRefreshCoordinator,
    onBack: () -> Unit
) {
    // The StateFlow is collected only while the lifecycle is at least STARTED, on the immediate
    // main dispatcher.
    val settings by coordinator.privacySettings.collectAsStateWithLifecycle(context = Dispatchers.Main.immediate)
    WidgetSettingsContent(
        settings = settings,
        onModeChange = { mode -> coordinator.updatePrivacySettings { it.copy(mode = mode) } },
        onHideBabyNameChange = { hide -> coordinator.updatePrivacySettings { it.copy(hideBabyName = hide) } },
        onBack = onBack
    )
}

@Composable
fun WidgetSettingsContent(
    settings: WidgetPrivacySettings,
    onModeChange: (WidgetPrivacyMode) -> Unit,
    onHideBabyNameChange: (Boolean) -> Unit,
    onBack: () -> Unit
) {
    // The theme colors are read once and passed down to both groups.
    val colors = BabyLogTheme.colors

    SubpageScaffold(
        title = "桌面小组件显示",
        onBack = onBack,
        modifier = Modifier.testTag("page-widget-display")
    ) {
        Text(
            text = "控制桌面小组件上展示的宝宝照护信息。设置只保存在本机，修改后会立即更新所有小组件。",
            color = colors.secondaryText,
            style = MaterialTheme.typography.bodySmall
        )

        SettingsGroup(title = "显示内容") {
            DisplayModeContent(
                settings = settings,
                onModeChange = onModeChange,
                colors = colors
            )
        }

        SettingsGroup(title = "名字显示") {
            // The helper returns a function, which is called right away with the group's receiver
            // scope.
            widgetHideBabyNameContent(
                settings = settings,
                onHideBabyNameChange = onHideBabyNameChange,
                colors = colors
            )(this)
        }
    }
}
