/*
 * Renders a settings screen where the user switches usage statistics and error diagnostics on or
 * off and saves both through TelemetryRuntime. The switches hold an unsaved draft together with a
 * baseline id taken from the stored consent, and reconcileTelemetrySettingsChoice decides whether
 * that draft survives a change in stored consent. Loading calls initialize before the first
 * reconcile. While a save runs, the switches and both back paths are disabled.
 */
package com.briteto.babylog.telemetry.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.briteto.babylog.telemetry.TelemetryConsent
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.ui.SubpageScaffold

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

const val metricsExplanation =
    "发送应用打开、入口曝光与点击、记录操作是否完成等少量使用信息到宝记服务，用于统计活跃和改进功能。已登录时使用服务端生成的去标识化账号标识；不发送宝宝身份、记录内容或备注。"

const val diagnosticsExplanation =
    "向 Sentry 发送经过过滤的错误堆栈、应用版本、粗粒度系统与设备信息，以及采样的耗时和卡顿汇总。接收方会收到连接所需的信息。不会发送截图、录屏、输入内容、健康明细或登录凭据。"

// Keeps the unsaved choice while the stored consent is unchanged; otherwise adopts the stored values.
fun reconcileTelemetrySettingsChoice(
    draft: TelemetrySettingsChoice,
    snapshot: TelemetryConsent,
): TelemetrySettingsChoice {
    // Encodes all three stored flags, so a change in any one of them, reviewed included, gives a
    // different id. For example, reviewed true, metrics false and diagnostics true give
    // "true:false:true".
    val snapshotId = "${snapshot.reviewed}:${snapshot.metricsEnabled}:${snapshot.diagnosticsEnabled}"
    // A null baseline never equals the id, so the first call adopts the stored values. After that,
    // if storage still reads "true:false:true", the user's toggled switches come back untouched.
    return if (draft.baseline == snapshotId) {
        draft
    } else {
        TelemetrySettingsChoice(
            metrics = snapshot.metricsEnabled,
            diagnostics = snapshot.diagnosticsEnabled,
            baseline = snapshotId,
        )
    }
}

@Composable
fun TelemetrySettingsPage(
    runtime: TelemetryRuntime,
    onBack: () -> Unit,
) {
    val consent by runtime.consent.collectAsState()
    val scope = rememberCoroutineScope()
    // This uses remember, not rememberSaveable, so after recreation the switches stay disabled
    // until initialize runs again. The saveable draft below survives recreation.
    var loaded by remember { mutableStateOf(false) }
    var metrics by rememberSaveable { mutableStateOf(false) }
    var diagnostics by rememberSaveable { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var saveMessage by remember { mutableStateOf<String?>(null) }
    var saveFailed by remember { mutableStateOf(false) }
    // Baseline id of the stored consent that the draft was last reconciled against. It is null
    // until the first sync.
    var observedConsent by rememberSaveable {
        mutableStateOf<String?>(null)
    }

    // Reads runtime.consent.value rather than the collected consent, so a call from the save
    // coroutine sees the latest stored state.
    fun syncConsentSnapshot() {
        TelemetrySettingsChoice(
            metrics = metrics,
            diagnostics = diagnostics,
            baseline = observedConsent,
        ).let { choice ->
            reconcileTelemetrySettingsChoice(choice, runtime.consent.value)
        }.also { reconciled ->
            metrics = reconciled.metrics
            diagnostics = reconciled.diagnostics
            observedConsent = reconciled.baseline
        }
    }

    // Keyed on runtime, so it reruns only when the runtime changes. The first reconcile happens
    // only after initialize returns.
    LaunchedEffect(runtime) {
        runtime.initialize()
        syncConsentSnapshot()
        loaded = true
    }

    // Reruns when either the collected consent or loaded changes. The guard skips syncing until
    // the first load has finished.
    LaunchedEffect(consent, loaded) {
        if (loaded) syncConsentSnapshot()
    }

    // System back is always intercepted and ignored while a save is in flight, which matches
    // backEnabled on the scaffold.
    BackHandler(enabled = true) { if (!saving) onBack() }

    SubpageScaffold(
        title = "使用情况与诊断",
        onBack = onBack,
        backEnabled = !saving,
        modifier = Modifier.testTag("telemetry-settings"),
    ) {
        Text("两项默认开启，用于发现问题和改进宝记。关闭不影响任何记录功能，选择只作用于这台设备，可以随时修改。")
        val metricsToggleEnabled = loaded && !saving
        // Changing a switch clears any earlier save message, so an old result never shows next to
        // new choices.
        Choice(
            title = "使用情况统计",
            description = metricsExplanation,
            checked = metrics,
            enabled = metricsToggleEnabled,
            tag = "telemetry-metrics-toggle",
        ) { metrics = it; saveMessage = null }
        val diagnosticsToggleEnabled = loaded && !saving
        Choice(
            title = "错误与性能诊断",
            description = diagnosticsExplanation,
            checked = diagnostics,
            enabled = diagnosticsToggleEnabled,
            tag = "telemetry-diagnostics-toggle",
        ) { diagnostics = it; saveMessage = null }
        Text(
            "关闭后会停止对应的新采集，并清除本机待发送信息。已经发送的信息按隐私说明中的留存与删除规则处理；关闭开关不等于删除全部服务端数据。",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "统计与诊断均不用于广告追踪。Sentry 的接收方与处理地域见隐私说明。",
            style = MaterialTheme.typography.bodySmall,
        )
        // Save is enabled when the draft differs from storage, when consent was never reviewed (so
        // unchanged defaults can still be confirmed) or after a failed save. For example, stored
        // metrics true with the draft set to false enables it.
        val saveEnabled = loaded && !saving &&
            (saveFailed || !consent.reviewed ||
                metrics != consent.metricsEnabled ||
                diagnostics != consent.diagnosticsEnabled)
        val saveAction: () -> Unit = {
            saving = true
            saveMessage = null
            scope.launch {
                try {
                    runtime.setConsent(metrics, diagnostics)
                    saveFailed = false
                    saveMessage = "选择已保存"
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // If stored consent has not changed, the user's picks are kept. If it has
                    // changed, the switches take the stored values.
                    syncConsentSnapshot()
                    saveFailed = true
                    saveMessage = "选择暂未保存，请重试。记录功能不受影响。"
                } finally {
                    saving = false
                }
            }
        }
        Button(onClick = saveAction, enabled = saveEnabled, modifier = Modifier.fillMaxWidth().testTag("telemetry-save")) {
            Text(if (saving) "保存中…" else "保存选择")
        }
        saveMessage?.let { Text(it, modifier = Modifier.testTag("telemetry-choice-result")) }
    }
}

/**
 * Shows one labelled switch with its description. The switch's content description repeats the
 * title, so accessibility services announce which option it controls.
 */
@Composable
private fun Choice(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // The weight lets the title fill the remaining width and wrap. The top padding lines
            // it up with the switch.
            Text(
                title,
                Modifier.weight(1f).padding(top = 12.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Switch(
                checked = checked,
                enabled = enabled,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.testTag(tag).semantics {
                    contentDescription = title
                },
            )
        }
        Text(description, style = MaterialTheme.typography.bodyMedium)
    }
}
