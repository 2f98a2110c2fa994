/*
 * Builds the "Me" tab and its subpages as Compose UI over a CloudViewModel and a CloudState
 * snapshot passed in by the caller. MePage shows grouped settings rows. It navigates mostly
 * through MeActions callbacks, but switches to the About and telemetry pages itself through saved
 * boolean flags. RemindersPage, PrivacyDataPage and SyncPage are standalone subpages that call
 * into the same view model. syncCapsuleText turns the pending-operation queue into a short label.
 * AppearanceDialog is a radio picker that MePage opens to change the app-wide appearance
 * preference.
 */
package com.briteto.babylog.cloud.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.BabyBaselineEntry
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.cloud.rights.RightsPanel
import com.briteto.babylog.reminders.RemindersPanel
import com.briteto.babylog.reminders.rememberReminderPermissionAction
import com.briteto.babylog.telemetry.TelemetryEntry
import com.briteto.babylog.telemetry.ui.rememberTelemetryEntry
import com.briteto.babylog.telemetry.ui.telemetryEntry
import com.briteto.babylog.telemetry.ui.TelemetrySettingsPage
import com.briteto.babylog.ui.AppearancePreference
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.InitialAvatar
import com.briteto.babylog.ui.PageTitle
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SettingsRow
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.SubpageScaffold
import com.briteto.babylog.updates.AboutUpdatesPage
import kotlinx.coroutines.launch
import java.time.LocalDate

@Composable fun MePage(model: CloudViewModel, state: CloudState, baby: CloudBaby?, login: LoginUiState, actions: MeActions) {
    // Both flags use rememberSaveable, so an open About or telemetry page survives configuration
    // changes; each early return below replaces the whole page rather than stacking on top of it.
    var showAbout by rememberSaveable { mutableStateOf(false) }
    var showTelemetry by rememberSaveable { mutableStateOf(false) }
    if (showAbout) {
        AboutUpdatesPage(onBack = { showAbout = false })
        return
    }
    val ux = BabyLogTheme.colors
    val context = LocalContext.current
    // A safe cast, so when the context's application is not a BabyLogApplication, telemetry is
    // null and the appearance group is skipped entirely.
    val application = context.applicationContext as? BabyLogApplication
    val telemetry = application?.telemetry
    // If telemetry is null the flag is ignored and the main page renders; the telemetry row is
    // only offered when telemetry exists, so the flag is normally set only then.
    if (showTelemetry && telemetry != null) {
        TelemetrySettingsPage(runtime = telemetry, onBack = { showTelemetry = false })
        return
    }
    // The second argument is the selected baby's id, or Unit when no baby is selected; the entry
    // drives both the family row's telemetry modifier and its click logging.
    val familyEntry = rememberTelemetryEntry(TelemetryEntry.FAMILY, baby?.id ?: Unit)
    // Maps the role string in state to an enum by its wire value; a null or unrecognised string
    // falls back to FamilyRole.UNKNOWN instead of failing.
    val role = FamilyRole.entries.firstOrNull { it.wire == state.role } ?: FamilyRole.UNKNOWN
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("me-page").padding(horizontal = BabyLogSpacing.page).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        PageTitle("我的", padding = PaddingValues(start = 4.dp, top = BabyLogSpacing.md, bottom = 0.dp))
        // While verification is required, the baby/family, baseline and record groups are replaced
        // by one warning banner; account, general, support and logout sections below still render.
        if (state.requiresVerification) StatusBanner(CloudFailure.VERIFICATION_REQUIRED.message(), tone = BannerTone.WARNING)
        else {
            SettingsGroup(title = "宝宝与家庭", actions = { TextButton(onClick = actions.switchBaby, modifier = Modifier.testTag("me-switch-baby")) { Text("切换") } }) {
                if (baby == null) SettingsRow("选择或添加宝宝", onClick = actions.switchBaby, icon = Icons.Rounded.ChildCare, showDivider = false)
                else {
                    // Recomputed only when birthDate changes; a parse or age failure becomes null,
                    // and listOfNotNull then drops it. For example, a bad date yields a subtitle
                    // of just the role line.
                    val age = remember(baby.birthDate) { runCatching { babyAgeText(parseCloudBirthDate(baby.birthDate), LocalDate.now()) }.getOrNull() }
                    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        InitialAvatar(baby.name, size = 52.dp)
                        Column(Modifier.weight(1f)) {
                            Text(baby.name, style = MaterialTheme.typography.titleMedium)
                            Text(listOfNotNull(age, "你是${role.label}").joinToString(" · "), color = ux.secondaryText, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    HorizontalDivider(thickness = 0.75.dp, color = ux.hairline)
                    // Editing is hidden for roles that lack canEditProfile, and disabled while
                    // loading or offline.
                    if (role.canEditProfile) SettingsRow("编辑宝宝资料", onClick = actions.editProfile, icon = Icons.Rounded.Edit, active = !state.loading && !state.offline)
                    // Click first records the telemetry entry, then navigates; offline switches
                    // the subtitle to a "manage after reconnecting" hint and the row is inactive.
                    SettingsRow("成员与邀请", Modifier.testTag("me-family").telemetryEntry(familyEntry, !state.loading && !state.offline), { familyEntry.click(); actions.family() }, icon = Icons.Rounded.Groups, subtitle = if (state.offline) "联网后管理成员与邀请" else "一起记录和照护宝宝", showDivider = false, active = !state.loading && !state.offline)
                }
            }
            // The baseline entry needs both a selected baby and write permission.
            if (baby != null && state.canWrite) {
                val history by model.freeGrowth.history.collectAsState()
                val plans by model.freeGrowth.plans.collectAsState()
                // Keyed on baby.id, so switching babies reloads history and plans; plain
                // recomposition does not.
                LaunchedEffect(baby.id) { model.freeGrowth.loadHistory(); model.freeGrowth.loadPlans() }
                // The final flag is true only when access is verified, history has no more pages
                // and no error, i.e. the loaded history is complete.
                BabyBaselineEntry(baby, model.freeGrowth.visibleEvents(state), plans.plans.isNotEmpty(), model.freeGrowth.accessVerified && !history.hasMore && history.error == null) { actions.open(MePageDestination.BASELINE) }
            }
            SettingsGroup(title = "记录与提醒") {
                // Compares raw role strings rather than the FamilyRole enum; only "owner" and
                // "admin" see the record-module row.
                if (baby != null && state.role in setOf("owner", "admin")) {
                    SettingsRow("记录项目", Modifier.testTag("me-record-modules"), { actions.open(MePageDestination.MODULES) }, icon = Icons.Rounded.Tune, subtitle = "选择需要记录的类型，与家庭共享")
                }
                val pendingCount = state.pendingOperations.size
                // Dividers are drawn between rows, so a row shows one only when another row
                // follows it.
                SettingsRow("提醒设置", Modifier.testTag("me-reminders"), { actions.open(MePageDestination.REMINDERS) }, icon = Icons.Rounded.NotificationsNone, showDivider = true)
                SettingsRow(
                    "桌面小组件显示",
                    Modifier.testTag("me-widget-display"),
                    { actions.open(MePageDestination.WIDGET_DISPLAY) },
                    icon = Icons.Rounded.Widgets,
                    subtitle = "显示内容档位与名字隐藏",
                    showDivider = pendingCount > 0,
                )
                if (pendingCount > 0) SettingsRow("待同步记录", onClick = { actions.open(MePageDestination.SYNC) }, icon = Icons.Rounded.CloudUpload, value = "$pendingCount 项", showDivider = false)
            }
        }
        SettingsGroup(title = "账号与数据") {
            // The privacy row shows a divider only when the optional local-records row will follow
            // it.
            SettingsRow("隐私与数据", Modifier.testTag("me-privacy"), { actions.open(MePageDestination.PRIVACY) }, icon = Icons.Rounded.Shield, subtitle = "导出、清理缓存、删除宝宝、注销账号", showDivider = actions.localRecords != null)
            actions.localRecords?.let { open -> SettingsRow("本机旧记录", Modifier.testTag("workspace-local"), open, icon = Icons.Rounded.PhoneAndroid, subtitle = "只保存在这台设备，与云端分开管理", showDivider = false) }
        }
        if (application != null) {
            // Observes the app-wide appearance preference, so the row's value label updates as
            // soon as the dialog sets a new one.
            val appearance by application.appearance.preference.collectAsState()
            var choosingAppearance by rememberSaveable { mutableStateOf(false) }
            SettingsGroup(title = "通用") {
                SettingsRow("外观", Modifier.testTag("me-appearance"), { choosingAppearance = true }, icon = Icons.Rounded.Palette, value = appearance.label, showDivider = telemetry != null)
                telemetry?.let { SettingsRow("使用情况与诊断", Modifier.testTag("me-telemetry"), { showTelemetry = true }, icon = Icons.Rounded.Insights, subtitle = "帮助改进宝记，可随时关闭", showDivider = false) }
            }
            // Selecting an option both persists it and closes the dialog; dismissing closes it
            // without changes.
            if (choosingAppearance) AppearanceDialog(appearance, { application.appearance.set(it); choosingAppearance = false }, { choosingAppearance = false })
        }
        SettingsGroup(title = "支持与关于") {
            // Opens an email client via ACTION_SENDTO with a mailto URI; any throw from
            // startActivity is swallowed, so the tap simply does nothing.
            val emailSupport = {
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("mailto:feedback@app.example"),
                        ),
                    )
                } catch (_: Throwable) {
                    // No mail client available.
                }
            }
            SettingsRow("反馈与建议", onClick = emailSupport, icon = Icons.Rounded.ChatBubbleOutline)
            SettingsRow("关于宝记与更新", Modifier.testTag("me-about-updates"), { showAbout = true }, icon = Icons.Rounded.Info, subtitle = "当前版本：0.7.1", showDivider = false)
        }
        // The login error from the caller's LoginUiState is shown just above the logout row.
        login.error?.let { StatusBanner(it, tone = BannerTone.ERROR) }
        // Logout is disabled while a login operation is busy.
        SettingsGroup { SettingsRow("退出登录", Modifier.testTag("cloud-logout"), MePageLogoutAction(model), showDivider = false, alert = true, active = !login.busy) }
    }
}

/**
 * Shows a notice that notifications may be delayed by power saving or network state, then the
 * reminders panel.
 */
@Composable fun RemindersPage(model: CloudViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The permission request runs in a coroutine tied to this composition, so it is cancelled if
    // the page leaves composition.
    val requestPermission = rememberReminderPermissionAction { scope.launch { model.requestReminderPermission() } }
    SubpageScaffold("提醒设置", onBack, modifier = Modifier.testTag("page-reminders")) {
        Text("通知可能因省电或网络状态延后，不作为医疗或安全监护提醒。", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        RemindersPanel(model.reminders, requestPermission)
    }
}

/**
 * Renders nothing at all unless the session is SignedIn; the identity built from it is passed to
 * every destructive action.
 */
@Composable fun PrivacyDataPage(model: CloudViewModel, state: CloudState, baby: CloudBaby?, onPrivacy: () -> Unit, onBack: () -> Unit) {
    val auth by model.session.collectAsState()
    val signed = auth as? AuthState.SignedIn ?: return
    val identity = CloudIdentity(signed.userId, signed.generation, signed.sessionId)
    SubpageScaffold("隐私与数据", onBack, modifier = Modifier.testTag("page-privacy")) {
        RightsPanel(
            repository = model.rights,
            identity = identity,
            baby = if (state.requiresVerification) null else baby,
            role = if (state.requiresVerification) "unknown" else state.role,
            pendingCount = PendingCountQuery(model.repository),
            onDeleteBaby = { babyId, confirmation -> model.deleteBaby(identity, babyId, confirmation) },
            onClearCache = { model.clearCache(identity) },
            onDeleteAccount = { model.deleteAccount(identity, it) },
            onPrivacy = onPrivacy,
        )
    }
}

@Composable fun SyncPage(model: CloudViewModel, state: CloudState, onBack: () -> Unit) {
    // scrollable = false leaves scrolling to the LazyColumn inside.
    SubpageScaffold("待同步记录", onBack, scrollable = false) {
        LazyColumn(Modifier.fillMaxSize().testTag("cloud-sync"), contentPadding = PaddingValues(BabyLogSpacing.page), verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md)) {
            item(key = "intro") { SyncPendingNotice(state) }
            // Keys are built from operation ids so cards keep their state when operations are
            // added or removed; the intro item stays first.
            items(state.pendingOperations, key = { "pending-${it.id}" }) { pending ->
                PendingOperationCard(pending, model, state.loading)
            }
        }
    }
}

/**
 * Returns the label plus whether the queue needs attention, so callers can style the capsule.
 */
fun syncCapsuleText(state: CloudState): Pair<String, Boolean> {
    // Anything not simply queued needs the user's attention.
    val attention = state.pendingOperations.any { it.state != OfflineOperationState.QUEUED }
    // For three queued operations the result is ("已保存在本机 · 3", false); if any one is in another
    // state it is ("需要确认 · 3", true); an empty list gives the "· 0" saved label with false.
    val countText = state.pendingOperations.size.toString()
    return (if (attention) "需要确认 · $countText" else "已保存在本机 · $countText") to attention
}

/** Radio picker for the appearance preference; the caller applies the choice and closes the dialog. */
@Composable private fun AppearanceDialog(current: AppearancePreference, onSelect: (AppearancePreference) -> Unit, onDismiss: () -> Unit) {
    // The confirm button only dismisses, because each tap on an option already applies it through
    // onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("外观") },
        text = {
            Column(Modifier.selectableGroup()) {
                // Lists every preference in enum order, marking the one equal to current as
                // selected.
                AppearancePreference.entries.forEach { option ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(selected = option == current, role = Role.RadioButton, onClick = { onSelect(option) })
                            .testTag("appearance-${option.wire}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row's selectable modifier handles taps and
                        // radio semantics, giving a target at least 48dp tall.
                        RadioButton(selected = option == current, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(option.label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}
