package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// About page: a scrolling column with the status banners and the settings groups.
@Composable
private fun AboutPage(
    modifier: Modifier,
    hasBaby: Boolean,
    consentGiven: Boolean,
    onRequestConsent: () -> Unit,
    onPrivacy: () -> Unit,
    onExport: () -> Unit,
    onErase: () -> Unit,
    hasUnreadableRecords: Boolean = false,
) {
    val colors = BabyLogTheme.colors
    // Padding comes after verticalScroll, so it pads the scrolled content rather than the
    // viewport. The 24.dp bottom gap appears only at the end of the scroll.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BabyLogSpacing.page)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg),
    ) {
        // Bottom padding is zero because spacedBy already adds the gap below the title.
        PageTitle(
            title = "关于宝记",
            subtitle = "宝记 Android · 本机记录工作区 · 版本 0.7.1",
            contentPadding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp),
        )
        // The error banner sits above the consent prompt, so unreadable records are reported
        // first.
        if (hasUnreadableRecords) {
            StatusBanner(
                text = "部分本机资料暂时无法显示。可先导出原始资料备份，请勿卸载应用。",
                tone = BannerTone.ERROR,
            )
        }
        // Without consent, the page adds a banner and a request button. The privacy, export and
        // erase rows below stay available either way.
        if (!consentGiven) {
            StatusBanner("当前可查看、导出或清除已有本机资料；添加或修改前请先确认本机资料说明。")
            PrimaryActionButton(
                title = "查看并选择本机记录",
                onClick = onRequestConsent,
                modifier = Modifier.testTag("local-request-consent"),
            )
        }
        // The export row draws its divider only when hasBaby is true, because only then does the
        // erase row follow it. The last row in the group never shows a divider.
        SettingsGroup(
            title = "资料",
            items = {
                SettingsRow("隐私与儿童资料说明", icon = Icons.Rounded.Shield, modifier = Modifier.testTag("local-privacy"), onClick = onPrivacy)
                SettingsRow(
                    "导出全部本机资料",
                    icon = Icons.Rounded.Download,
                    modifier = Modifier.testTag("export-local"),
                    showDivider = hasBaby,
                    onClick = onExport,
                )
                if (hasBaby) {
                    // Erasing is offered only when a baby exists. Without one, export is the last
                    // row of the group.
                    SettingsRow("清除本机记录", showDivider = false, destructive = true, modifier = Modifier.testTag("erase-all"), onClick = onErase)
                }
            },
        )
        SettingsGroup(
            title = "本机记录与隐私选择",
            items = {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("本机工作区的照护记录保存在这台设备，不会自动上传，也不与云端或 iOS 同步。卸载或清除应用数据会丢失本机记录。请仅由监护人或经授权的照护人记录。", style = MaterialTheme.typography.bodyMedium)
                    Text("本机记录保存宝宝昵称、出生日期，以及你手动填写的记录和备注。独立的云端入口在另行同意并登录后连接宝记正式服务，旧记录不会自动上传。使用情况统计与 Sentry 错误和性能诊断分别默认关闭，可单独选择是否启用。应用未接入 AI、语音、照片、支付或广告服务，不启用系统云备份和设备迁移备份。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                    Text("记录供家长回顾使用，不构成医疗建议。若担心宝宝的健康状况，请咨询医务人员。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
        SettingsGroup(title = "联系我们", items = { ContactUsRows() })
        Text("内部验证版本 · 暂未对外发布", color = colors.secondaryText, style = MaterialTheme.typography.labelSmall)
    }
}
