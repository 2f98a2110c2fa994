/*
 * Renders the About page with the app description, version, contact links, a privacy entry and a
 * manual update check driven by an AndroidUpdateController. The composable reuses the given
 * release source or creates one, wraps it in a controller, and collects the controller's state
 * into the status text, release notes and the check or cancel button. Two saveable flags swap the
 * whole page for the telemetry or privacy subpage through early returns. Every external link goes
 * through openLink, and any failure raises a flag that shows fallback text. updateStatusText maps
 * each update state to its message.
 */
package com.briteto.babylog.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.privacy.PrivacyNoticeScreen
import com.briteto.babylog.telemetry.ui.TelemetrySettingsPage
import com.briteto.babylog.ui.SubpageScaffold

/**
 * The parameters with defaults let callers inject the release source, version data, SDK level and
 * link opener, while normal use leaves all of them at their defaults.
 */
@Composable
fun AboutUpdatesPage(
    onBack: () -> Unit,
    source: AndroidReleaseSource? = null,
    versionName: String = "0.7.1",
    versionCode: Int = 26,
    sdkInt: Int = Build.VERSION.SDK_INT,
    openUrl: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only a source created here is closed when the page leaves composition.
    val ownedSource = remember(source) { if (source == null) PublicAndroidReleaseSource() else null }
    // The `!!` cannot fail, because ownedSource is non-null exactly when source is null. A change
    // to any key builds a new controller, and that new key in turn disposes the old controller
    // through the effect below.
    val controller = remember(source, ownedSource, versionCode, sdkInt) {
        AndroidUpdateController(source ?: ownedSource!!, scope, versionCode, sdkInt)
    }
    val updateState by controller.state.collectAsState()
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    var showTelemetry by rememberSaveable { mutableStateOf(false) }
    var openFailed by remember { mutableStateOf(false) }
    // On disposal or controller change, the in-flight check is cancelled, and only a self-created
    // source is closed, so an injected source stays usable by its owner.
    DisposableEffect(controller) { onDispose { controller.cancel(); ownedSource?.close() } }

    // The telemetry subpage and its button depend on the application being a BabyLogApplication
    // that exposes a telemetry repository; otherwise both are hidden.
    val app = context.applicationContext as? BabyLogApplication
    val telemetryRepository = app?.telemetry

    // The telemetry subpage is checked before the privacy subpage. If showTelemetry is set but no
    // repository exists, the page falls through and shows the normal content.
    if (showTelemetry && telemetryRepository != null) {
        TelemetrySettingsPage(
            runtime = telemetryRepository,
            onBack = { showTelemetry = false }
        )
        return
    }

    if (showPrivacy) {
        PrivacyNoticeScreen(onBack = { showPrivacy = false })
        return
    }

    // This back handler is registered only while the main content shows, because the subpage
    // branches return before reaching it.
    BackHandler(onBack = onBack)

    SubpageScaffold(
        title = "关于宝记",
        onBack = onBack,
        modifier = Modifier.testTag("page-about-updates"),
        backTag = "about-back"
    ) {
        Text("记录宝宝日常，和家人一起照护。")
        Text("当前版本：$versionName ($versionCode)", modifier = Modifier.testTag("about-version"))
        Text("运营者：宝记运营方\n联系邮箱：support@vendor.example")
        TextButton(
            onClick = { showPrivacy = true },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("about-privacy")
        ) { Text("隐私政策") }

        if (telemetryRepository != null) {
            TextButton(
                onClick = { showTelemetry = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("about-telemetry")
            ) { Text("可选匿名统计") }
        }

        // Each link click overwrites openFailed, so a successful open after a failed one hides the
        // error text again.
        TextButton(
            onClick = { openFailed = !openLink(openUrl, context, "https://vendor.example/privacy.html") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("about-public-privacy")
        ) { Text("在浏览器中打开隐私政策") }

        OutlinedButton(
            onClick = { openFailed = !openLink(openUrl, context, "mailto:support@vendor.example") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("联系客服") }

        HorizontalDivider()
        Text(
            "版本更新",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() }
        )
        Text("点击检查时，只向宝记官网请求公开版本信息，不发送账号、宝宝资料或登录凭据。官网会接收到网络请求所需的连接信息。")
        Text(updateStatusText(updateState), modifier = Modifier.testTag("update-status"))
        (updateState as? AndroidUpdateState.Available)?.release?.notes?.forEach { Text("• $it") }
        // While a check runs, the check button is replaced by a cancel button, so a second check
        // cannot start from this page during that time.
        if (updateState == AndroidUpdateState.Checking) {
            OutlinedButton(
                onClick = controller::cancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("cancel-update-check")
            ) { Text("取消检查") }
        } else {
            Button(
                onClick = controller::check,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("check-updates")
            ) { Text("检查更新") }
        }
        OutlinedButton(
            onClick = { openFailed = !openLink(openUrl, context, "https://vendor.example/android.html") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("android-install-guide")
        ) { Text("在浏览器中打开安装说明") }
        Text(
            "由你在浏览器中选择是否下载及安装。宝记不会自动下载或安装更新。",
            style = MaterialTheme.typography.bodySmall
        )

        if (openFailed) {
            Text(
                "未能打开，请使用浏览器访问 vendor.example/android.html，或发送邮件至 support@vendor.example。",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * This returns false only if something throws, for example when no activity handles the intent.
 * When an opener is injected, it is called instead of starting an activity, because invoke returns
 * a non-null Unit and the elvis branch never runs. mailto links use ACTION_SENDTO, and all other
 * links use ACTION_VIEW.
 */
private fun openLink(open: ((String) -> Unit)?, context: Context, url: String): Boolean = runCatching {
    val action = if (url.startsWith("mailto:")) Intent.ACTION_SENDTO else Intent.ACTION_VIEW
    open?.invoke(url) ?: context.startActivity(Intent(action, Uri.parse(url)))
}.isSuccess

/**
 * The `when` covers every state, so adding a state requires a new message here. For Available, the
 * compatible flag chooses between an install hint and a message saying the device's Android
 * version is too low.
 */
fun updateStatusText(state: AndroidUpdateState): String = when (state) {
    AndroidUpdateState.Idle -> "尚未检查官网版本。"
    AndroidUpdateState.Checking -> "正在检查官网版本…"
    AndroidUpdateState.Cancelled -> "已取消检查，尚不能确认是否有更新。"
    AndroidUpdateState.Unpublished -> "官网尚未提供公开版本信息，暂时无法确认是否有更新。"
    AndroidUpdateState.Failed -> "检查未完成，暂时无法确认是否有更新。请稍后重试。"
    AndroidUpdateState.Latest -> "已核对官网公开版本，当前已是最新版本。"
    AndroidUpdateState.Ahead -> "当前安装版本高于官网公开版本，请以官网说明为准。"
    is AndroidUpdateState.Available -> if (state.compatible) {
        "官网有新版本 ${state.release.versionName}，可查看安装说明。"
    } else {
        "官网有新版本 ${state.release.versionName}，需要更高的 Android 系统版本；当前设备不满足要求。"
    }
}
