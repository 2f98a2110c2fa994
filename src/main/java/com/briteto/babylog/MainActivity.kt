/*
 * Hosts the app's Compose UI and chooses, from configuration and recorded consent, between a
 * local-only workspace, privacy screens and the cloud app. onCreate applies the theme from the
 * appearance preference, watches for the first draw to report a first layout to telemetry, and
 * hands the launch intent to handleCallback, which onNewIntent also uses for widget taps and URL
 * callbacks. The cloud view model is created lazily, and the network callbacks only reach it once
 * something else has created it. onStart and onStop work as a pair: they start and cancel the
 * frame-monitor collection and register and unregister the default-network callback.
 */
package com.briteto.babylog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.rights.deletionTicketMessage
import com.briteto.babylog.cloud.ui.CloudApp
import com.briteto.babylog.cloud.ui.CloudViewModel
import com.briteto.babylog.privacy.LocalWorkspaceExporter
import com.briteto.babylog.privacy.PrivacyConsentScreen
import com.briteto.babylog.privacy.PrivacyNoticeScreen
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.telemetry.integration.TelemetryFrameMonitor
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.LocalApp
import com.briteto.babylog.ui.LocalViewModel
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.widget.WidgetIntents
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The cast fails with a ClassCastException if the application object is not a
     * BabyLogApplication.
     */
    internal val app: BabyLogApplication
        get() = application as BabyLogApplication

    /**
     * The delegate is kept as its own field so the network callbacks can call isInitialized()
     * without creating the model. ViewModelProvider keyed on this activity returns the stored
     * CloudViewModel after a configuration change, so the factory runs only when none exists yet.
     * The last factory argument is a lambda that refreshes every widget.
     */
    private val cloudModelDelegate = lazy {
        ViewModelProvider(
            this,
            CloudViewModel.factory(
                app.auth,
                app.cloudRepository,
                app.cloudConfig.enabled,
                app.familyRepository,
                app.nursingTimerStore,
                app.privacyConsent,
                app.rightsRepository,
                app.reminderCoordinator,
                StartCloudServices(app),
                app.cloudConfig.environmentId,
                app,
                app.telemetry,
                LoginCompletedHandler(app.telemetryBinding),
                { app.widgetCoordinator.refreshAll() },
            ),
        )[CloudViewModel::class.java]
    }
    private val cloudModel: CloudViewModel by cloudModelDelegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Default edge-to-edge styling is applied before any content exists; applySystemBars can
        // later replace it with theme-specific bar styles.
        enableEdgeToEdge()
        // Registered before setContent so that the first frame drawn with content is the one
        // observed.
        observeFirstDraw()
        setContent {
            val preference by app.appearance.preference.collectAsStateWithLifecycle()
            // Recomposes when either the stored preference or the system dark setting changes,
            // since both feed isDark.
            val dark = preference.isDark(isSystemInDarkTheme())
            BabyLogTheme(dark) { MainActivityOnCreateContent(dark, this@MainActivity) }
        }
        // Runs after setContent, so the launch intent is handled the same way as one delivered
        // later through onNewIntent.
        handleCallback(intent)
    }

    internal fun applySystemBars(dark: Boolean, background: Int) {
        // The window background is set to the theme color so that areas behind the transparent
        // bars match the content.
        window.setBackgroundDrawable(ColorDrawable(background))
        // Alpha 230 of 255 gives a mostly opaque white navigation scrim in light mode, while the
        // dark scrim is about half-opaque dark gray.
        val lightScrim = Color.argb(230, 255, 255, 255)
        val darkScrim = Color.argb(128, 27, 27, 27)
        enableEdgeToEdge(
            statusBarStyle = if (dark) {
                SystemBarStyle.dark(Color.TRANSPARENT)
            } else {
                // The second argument to SystemBarStyle.light is the scrim the library falls back
                // to where dark bar icons cannot be drawn.
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            },
            navigationBarStyle = if (dark) {
                SystemBarStyle.dark(darkScrim)
            } else {
                SystemBarStyle.light(lightScrim, darkScrim)
            },
        )
    }

    /**
     * onDraw fires for every frame, so this flag makes sure the removal and the telemetry call are
     * posted only once.
     */
    private var firstDrawPosted = false
    private var firstDrawListener: ViewTreeObserver.OnDrawListener? = null
    private fun observeFirstDraw() {
        val decor = window.decorView
        val listener = object : ViewTreeObserver.OnDrawListener {
            override fun onDraw() {
                if (firstDrawPosted) return
                firstDrawPosted = true
                // Removal is posted instead of done inline because a ViewTreeObserver rejects
                // removing an OnDrawListener while it is dispatching onDraw.
                decor.post {
                    // A dead observer throws on removal, so the check comes first.
                    if (decor.viewTreeObserver.isAlive) {
                        decor.viewTreeObserver.removeOnDrawListener(this)
                    }
                    firstDrawListener = null
                    // The posted block can run after the activity is finished, so no first-layout
                    // event is reported once it is destroyed.
                    if (!isDestroyed) app.telemetryBinding.firstLayout()
                }
            }
        }
        firstDrawListener = listener
        decor.viewTreeObserver.addOnDrawListener(listener)
    }

    override fun onDestroy() {
        // Covers the case where the activity is destroyed before its first draw, so the listener
        // does not outlive it.
        firstDrawListener?.let {
            if (window.decorView.viewTreeObserver.isAlive) {
                window.decorView.viewTreeObserver.removeOnDrawListener(it)
            }
            firstDrawListener = null
        }
        super.onDestroy()
    }

    /**
     * Held in Compose state so that WorkspaceRoot's effect reacts when handleCallback sets it; the
     * effect resets it to false so the next callback changes the key again.
     */
    private var showCloudCallback by mutableStateOf(false)

    @Composable
    @Suppress("LongMethod")
    internal fun WorkspaceRoot() {
        val localModel: LocalViewModel = viewModel(
            factory = LocalViewModel.factory(app.repository),
        )
        val consentRevision by app.privacyConsent.changes.collectAsStateWithLifecycle()
        // The snapshot is read again only when the consent revision flow emits a new value.
        val snapshot = remember(consentRevision) {
            app.privacyConsent.snapshot()
        }
        val scope = rememberCoroutineScope()
        val cloudEnabled = app.cloudConfig.enabled
        // rememberSaveable flags survive recreation, while the message, pending-export and busy
        // flags below start fresh.
        val localOpen = rememberSaveable { mutableStateOf(false) }
        val localState by localModel.state.collectAsStateWithLifecycle()
        val privacyNoticeOpen = rememberSaveable { mutableStateOf(false) }
        val localConsentOpen = rememberSaveable { mutableStateOf(false) }
        val localConsentMessage = remember { mutableStateOf<String?>(null) }
        val pendingExportName = remember { mutableStateOf<String?>(null) }
        val exportingLocal = remember { mutableStateOf(false) }
        val acceptingLocal = remember { mutableStateOf(false) }
        val exportController = remember { LocalWorkspaceExporter(app.database) }
        // CreateDocument hands back a null uri when the user cancels the picker.
        val exportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            val name = pendingExportName.value
            // Cleared before the null check so that a cancelled picker lets exportLocal start a
            // new export.
            pendingExportName.value = null
            if (uri == null) return@rememberLauncherForActivityResult
            // UNDISPATCHED starts exportWorkspace right away inside the result callback, not on a
            // later dispatch.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                exportWorkspace(this@MainActivity, uri, name, exportController, exportingLocal, localConsentMessage)
            }
        }

        // Only one export may be pending or running at a time.
        fun exportLocal() {
            if (!exportingLocal.value && pendingExportName.value == null) {
                scope.launch { workspaceRootExportLocal(exportLauncher, localConsentMessage, pendingExportName) }
            }
        }

        fun acceptLocal() {
            if (acceptingLocal.value) return
            // Set before the coroutine is launched, so a second tap in the same frame returns at
            // the check above.
            acceptingLocal.value = true
            scope.launch { acceptLocalRecords(this@MainActivity, localConsentOpen, localConsentMessage, acceptingLocal) }
        }

        // When a callback arrives, this closes the local workspace and the privacy notice so that
        // the cloud branch is shown.
        LaunchedEffect(showCloudCallback) {
            if (showCloudCallback) {
                localOpen.value = false
                privacyNoticeOpen.value = false
                showCloudCallback = false
            }
        }
        // Keyed only on cloudEnabled, so it runs once per value; it needs local consent and at
        // least one local record, and first() takes the current list.
        LaunchedEffect(cloudEnabled) {
            if (!cloudEnabled || !snapshot.localAccepted) return@LaunchedEffect
            val all = app.repository.records.first()
            if (all.isEmpty()) return@LaunchedEffect

            // Of the three results, only false shows a banner message; true and null both end
            // silently.
            when (app.workspaceMigration.markLegacyMarkerUnverifiedAndResumePending()) {
                true -> Unit
                false -> {
                    localConsentMessage.value = "恢复云同步资格保护记录时没有成功写入。请立即重启 BabyLog；若可见提示保持不变，停止使用设备并联系 support@infant-diary.example，不要删除应用或清除系统备份。"
                    return@LaunchedEffect
                }
                null -> return@LaunchedEffect
            }
        }
        // The cloud notice is acknowledged once the cloud is on; the spinner below shows until then.
        LaunchedEffect(cloudEnabled, snapshot.cloudAccepted) {
            syncCloudConsent(cloudEnabled, snapshot, this@MainActivity, localConsentMessage)
        }
        // Enabled only when there is something to close, in the order notice, then consent, then
        // local. Without cloud the local app is the only screen, so back is left to the system.
        BackHandler(privacyNoticeOpen.value || localConsentOpen.value || (localOpen.value && cloudEnabled)) {
            when {
                privacyNoticeOpen.value -> privacyNoticeOpen.value = false
                localConsentOpen.value -> localConsentOpen.value = false
                else -> localOpen.value = false
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Any status message appears as a banner, and its action clears the message.
            localConsentMessage.value?.let { message ->
                StatusBanner(
                    message = message,
                    onAction = { localConsentMessage.value = null },
                    actionLabel = "知道了",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Shown while exportingLocal is true.
            if (exportingLocal.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The branch order sets priority. With cloud disabled, the last branch always
                // shows LocalApp unless the notice or the consent screen is open. With cloud
                // enabled, the local app closed and cloud consent not recorded, the spinner shows,
                // but only while no banner message is present.
                when {
                    privacyNoticeOpen.value -> PrivacyNoticeScreen(
                        onBack = { privacyNoticeOpen.value = false },
                    )
                    localConsentOpen.value -> PrivacyConsentScreen(
                        scope = PrivacyScope.LOCAL_RECORDS,
                        onAccept = { acceptLocal() },
                        onDecline = { localConsentOpen.value = false },
                    )
                    !localOpen.value && cloudEnabled -> if (!snapshot.cloudAccepted) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (localConsentMessage.value == null) {
                                CircularProgressIndicator()
                            }
                        }
                    } else {
                        Column {
                            val authState by app.auth.state.collectAsStateWithLifecycle()
                            // Treat storage failure as absent.
                            val retainedDeletion = if (authState is AuthState.SignedOut) {
                                runCatching { app.deletionTickets.read() }.getOrNull()
                            } else {
                                null
                            }
                            // When a ticket exists, its message and an explanatory text sit above
                            // the cloud app.
                            retainedDeletion?.let { ticket ->
                                Text(
                                    text = deletionTicketMessage(ticket),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(16.dp),
                                )
                                Text(
                                    text = "这是此设备保存的最后已知状态。原账号仍可登录时，可重新登录后在“数据与隐私”查询；无法登录或超过 7 天仍需确认，请联系 support@infant-diary.example。",
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            }
                            // weight(1f) lets CloudApp take the height left over after the
                            // optional ticket texts.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                CloudApp(
                                    viewModel = cloudModel,
                                    onOpenPrivacy = { privacyNoticeOpen.value = true },
                                    onOpenLocal = { localOpen.value = true },
                                    canPropagateLocalImportAncestor = localState.baby != null || localState.fatal || snapshot.localAccepted,
                                )
                            }
                        }
                    }
                    else -> LocalApp(
                        model = localModel,
                        canCollect = snapshot.localAccepted,
                        onBlocked = { localConsentOpen.value = true },
                        onRestricted = { privacyNoticeOpen.value = true },
                        onExport = { exportLocal() },
                        onBack = if (cloudEnabled) ({ localOpen.value = false }) else null,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the running activity goes through the same routing as the launch
        // intent.
        handleCallback(intent)
    }

    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Owned by onStart and onStop: each start creates them and each stop cancels or releases them
     * and sets them to null.
     */
    private var frameObservation: Job? = null
    /**
     * onStop stops whatever monitor is held here.
     */
    internal var frameMonitor: TelemetryFrameMonitor? = null

    override fun onStart() {
        super.onStart()
        app.telemetryBinding.foregroundStarted()
        // Each emission of the three flows goes to the collector, which keeps at most one monitor
        // attached to the window.
        frameObservation = lifecycleScope.launch {
            // combine emits once all three flows have a value, then again on any change. Each
            // tuple is mapped by toTelemetryTriple before FrameMonitorCollector receives it.
            combine(
                app.telemetryBinding.current,
                app.telemetry.consent,
                app.telemetryBinding.screenOperation,
            ) { context, consent, operation -> context.toTelemetryTriple(consent, operation) }.collect(FrameMonitorCollector(this@MainActivity))
        }
        val connectivityManager = getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Network callbacks arrive off the main thread, so the work is moved onto the UI
            // thread.
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    // Forwards only while started and only if the model already exists, so a
                    // network event never creates the cloud model.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && cloudModelDelegate.isInitialized()) {
                        cloudModel.onForeground()
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    // Forwards only when no default network remains, not when one network is lost
                    // and another is still active.
                    if (connectivityManager.activeNetwork == null && cloudModelDelegate.isInitialized()) {
                        cloudModel.onConnectivityLost()
                    }
                }
            }
        }
        // Registering the default-network callback reports the current default network through
        // onAvailable if one exists, so a started activity with an existing model gets
        // onForeground right away.
        connectivityManager.registerDefaultNetworkCallback(callback)
        connectivityCallback = callback
    }

    override fun onStop() {
        // Collection is cancelled before the monitor is stopped, so that no new monitor is
        // attached after the current one is released.
        frameObservation?.cancel()
        frameObservation = null
        frameMonitor?.stop()
        frameMonitor = null
        // Tells telemetry whether this stop comes from a configuration change.
        app.telemetryBinding.foregroundStopped(changingConfigurations = isChangingConfigurations)
        connectivityCallback?.let {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
        }
        // Cleared so that a later stop does not unregister the same callback twice.
        connectivityCallback = null
        super.onStop()
    }

    /**
     * This runs from both onCreate and onNewIntent. A widget tap creates the cloud model if needed
     * and hands it the widget's configuration and action; the Apple sign-in callback hands it the URL.
     */
    private fun handleCallback(intent: Intent?) {
        // A widget tap is handled first and returns early, so its intent data is never passed to
        // the URL callback.
        WidgetIntents.consumeTapIntent(intent)?.let { (appWidgetId, action) ->
            showCloudCallback = true
            cloudModel.openFromWidget(
                config = app.widgetCoordinator.instanceConfig(appWidgetId),
                action = action,
                onPinnedBabyInaccessible = { owner, recordId ->
                    app.widgetCoordinator.onBabyAccessRemoved(owner, listOf(recordId))
                },
            )
            return
        }
        // Nothing happens for a null intent or one without data; otherwise the screens close and
        // the URL string goes to the cloud model.
        val url = intent?.data ?: return
        showCloudCallback = true
        cloudModel.callback(url.toString())
    }
}
