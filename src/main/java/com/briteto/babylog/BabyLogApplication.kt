package com.briteto.babylog

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.work.Configuration
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.baseline.baselineBatchStore
import com.briteto.babylog.cloud.auth.CredentialStore
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.StoreKitEntitlementReader
import com.briteto.babylog.cloud.network.CloudConfig
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.rights.PreferencesDeletionTicketStore
import com.briteto.babylog.cloud.supplements.supplementRequestStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.cloud.together.togetherPreferenceStore
import com.briteto.babylog.data.LocalDatabase
import com.briteto.babylog.data.LocalRepository
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.reminders.ReminderRuntimeOwner
import com.briteto.babylog.telemetry.AtomicTelemetryStorage
import com.briteto.babylog.telemetry.TelemetryDeviceFamily
import com.briteto.babylog.telemetry.TelemetryEnvironment
import com.briteto.babylog.telemetry.TelemetryMetadata
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.integration.TelemetryBinding
import com.briteto.babylog.telemetry.integration.telemetryOsMajor
import com.briteto.babylog.telemetry.sentry.SentryDiagnosticConfig
import com.briteto.babylog.telemetry.sentry.SentryDiagnosticSink
import com.briteto.babylog.ui.AppearanceStore
import com.briteto.babylog.widget.WidgetRefreshCoordinator
import com.briteto.babylog.widget.WidgetRuntimeOwner
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The program's composition root: the manifest names it, and the screens, widgets and workers reach
 * every shared part through it, each created once.
 */
class BabyLogApplication : Application(), ReminderRuntimeOwner, WidgetRuntimeOwner, Configuration.Provider {
    /** Runs the parts' background work for the life of the process. */
    private val applicationScope = CoroutineScope(SupervisorJob())
    private val debugBuild get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val database by lazy { LocalDatabase.open(this) }
    val repository by lazy { LocalRepository(database, canCollect = { privacyConsent.snapshot().localAccepted }) }
    val privacyConsent by lazy { PrivacyConsentStore(this) }
    val appearance by lazy { AppearanceStore(this) }
    /**
     * A debuggable build reaches a local cloud when the system property babylog.cloud.url (with
     * babylog.cloud.key) names one; without it the cloud is off. Its Apple sign-in returns through
     * the local callback that the manifest routes to MainActivity.
     */
    val cloudConfig by lazy {
        System.getProperty("babylog.cloud.url")?.let { url ->
            CloudConfig.localDebug(url, System.getProperty("babylog.cloud.key", ""), debugBuild, "com.briteto.babylog.localdebug://auth/callback")
        } ?: CloudConfig.disabled()
    }
    val cloudTransport by lazy { KtorHttpTransport(cloudConfig) }
    /** A credential store that refuses this environment fails each storage step, which auth reports as STORAGE. */
    internal val auth by lazy {
        val store = runCatching { EncryptedCredentialStore.android(this, cloudConfig.environmentId) }
        AuthRepository(
            cloudConfig,
            cloudTransport,
            store.getOrElse { refused ->
                object : CredentialStore {
                    override fun read(): StoredCredentials? = throw refused
                    override fun write(credentials: StoredCredentials) = throw refused
                    override fun clear() = throw refused
                }
            },
            cloudAllowed = { privacyConsent.snapshot().cloudAccepted },
            accountDataAllowed = privacyConsent::cloudAccountAccepted,
        )
    }
    /** Family reads the entitlement from the billing service, which answers for the signed-in account. */
    internal val familyRepository by lazy { FamilyRepository(auth, StoreKitEntitlementReader(auth, cloudConfig, cloudTransport)) }
    internal val deletionTickets by lazy { PreferencesDeletionTicketStore(this, cloudConfig.environmentId) }
    /** No merged manifest brings WorkManager's startup initializer, so WorkManager starts on demand from this. */
    override val workManagerConfiguration by lazy { Configuration.Builder().build() }
    /** Starts once cloud sync is accepted; until then start leaves it idle and a later call may start it. */
    override val reminderCoordinator by lazy {
        ReminderCoordinator(this, cloudConfig.environmentId, auth, cloudConfig.enabled) { privacyConsent.snapshot().cloudAccepted }
            .also { it.start(applicationScope) }
    }
    /** Events go to the cloud the app is set to, so reporting needs that cloud; diagnostics wait for a DSN. */
    val telemetry by lazy {
        val version = packageManager.getPackageInfo(packageName, 0)
        TelemetryRuntime(
            storage = AtomicTelemetryStorage(File(noBackupFilesDir, "telemetry-v1.json")),
            metadata = TelemetryMetadata(
                environment = if (cloudConfig.baseUrl == CloudConfig.PRODUCTION_ORIGIN) TelemetryEnvironment.PRODUCTION else TelemetryEnvironment.DEBUG,
                appVersion = version.versionName.orEmpty(),
                build = version.longVersionCode.toString(),
                osMajor = telemetryOsMajor(Build.VERSION.RELEASE),
                deviceFamily = if (resources.configuration.smallestScreenWidthDp >= 600) TelemetryDeviceFamily.TABLET else TelemetryDeviceFamily.PHONE,
                reportingAllowed = cloudConfig.enabled,
                debugBuild = debugBuild,
            ),
            transport = TelemetryTransportImpl(this),
            diagnostics = SentryDiagnosticSink(
                this,
                SentryDiagnosticConfig(release = "babylog-android@${version.versionName}", dist = "${version.longVersionCode}", debug = debugBuild),
            ),
            scope = applicationScope,
        )
    }
    val telemetryBinding by lazy {
        TelemetryBinding(telemetry, auth, privacyConsent, cloudConfig.environmentId, applicationScope, cloudConfig.enabled)
            .also { it.start() }
    }
    val workspaceMigration by lazy { WorkspaceMigration(File(noBackupFilesDir, "workspace-cloud-marker")) }
    val nursingTimerStore by lazy { NursingTimerStore(this, cloudConfig.environmentId) }
    val baselineRequests by lazy { baselineBatchStore(this, cloudConfig.environmentId) }
    val supplementRequests by lazy { supplementRequestStore(this, cloudConfig.environmentId) }
    val cloudRepository by lazy {
        CloudRepository(AuthCloudGateway(auth), RoomCloudCache(database), cloudConfig.environmentId, nursingTimerStore, privacyConsent).also {
            it.babyAccessRemoved = { identity, babyIds -> widgetCoordinator.onBabyAccessRemoved(identity, babyIds) }
            it.babiesMutated = { identity, babyIds -> widgetCoordinator.onBabiesMutated(identity, babyIds) }
        }
    }
    /** Deleting a baby or the account runs the app's local cleanup for it. */
    internal val rightsRepository by lazy { RightsRepository(cloudRepository.gateway, RightsLifecycleImpl(this), deletionTickets) }
    val togetherPreferences by lazy { togetherPreferenceStore(this, cloudConfig.environmentId) }
    /** Together mode is on wherever the cloud is, as the view model assumes without this app. */
    val togetherEnabled = true
    /** Follows the account and the repository from its first use; the receivers and the worker reach it as WidgetRuntimeOwner. */
    override val widgetCoordinator: WidgetRefreshCoordinator by lazy {
        WidgetRefreshCoordinator(this, cloudConfig.environmentId, cloudRepository, auth, privacyConsent, togetherPreferences, applicationScope)
            .also { it.start() }
    }

    /** Starts the parts that follow the cloud account and wait for its consent; each start may be called again. */
    fun startCloudServices() {
        reminderCoordinator.start(applicationScope)
        widgetCoordinator.start()
        telemetryBinding
    }

    /** Whether the identity is still the signed-in session. */
    fun isCurrent(identity: CloudIdentity): Boolean = cloudRepository.gateway.identity() == identity

    /** Runs every cleanup, the later ones too when one fails, then fails if any did. */
    suspend fun cleanupAll(vararg actions: suspend () -> Unit) {
        val failed = Ref.BooleanRef()
        runCleanupActions(arrayOf(*actions), failed)
        check(!failed.element)
    }

    /** Saves the acknowledged cloud notice as cloud-sync consent; false when it can't be saved. */
    fun acknowledgeCloudNotice(): Boolean = runCatching {
        privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        privacyConsent.snapshot().cloudAccepted
    }.getOrDefault(false)
}
