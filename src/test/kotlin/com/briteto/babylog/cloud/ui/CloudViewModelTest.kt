/*
 * Exercises the cloud view model built by its factory from the same parts the app joins, over a
 * session the stub server issued and kept in an encrypted credential store. Each test seeds rows
 * straight into the server's store, drives the model, and polls the main looper until the model's
 * state shows the result. The private Network wraps the Ktor transport so a test can cut every
 * call or hold chosen calls until it releases them. Field initializers run in order: the cloud
 * properties and the test work manager are set before the config is read, and the session is
 * written before any model is built.
 */
package com.briteto.babylog.cloud.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.RightsLifecycleImpl
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.StoreKitEntitlementReader
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.rights.PreferencesDeletionTicketStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.stubs.StubServer
import com.briteto.babylog.stubs.str
import com.briteto.babylog.widget.WidgetInstanceConfig
import com.briteto.babylog.widget.WidgetTapAction
import com.briteto.babylog.widget.widgetHash
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The view model as MainActivity's factory creates it, with the app's parts and the app's cloud
 * setting pointed at the stand-in backend. Phone sign-in can't run while its patterns are blank and
 * the app's own credential store refuses the blank environment id, so the parts that follow the
 * account (auth, cloud repository, family, rights, reminders) are joined as the app joins them over
 * a session that the server issued, kept in an encrypted store of the app's kind. Robolectric's
 * HttpURLConnection refuses PATCH, so calls go through Ktor's CIO engine.
 */
@RunWith(RobolectricTestRunner::class)
class CloudViewModelTest {
    /** The app's transport, which can lose the network or hold the calls that [held] picks. */
    private class Network(private val inner: HttpTransport) : HttpTransport {
        /**
         * While set, every call fails as an IOException before it reaches the inner transport; it
         * is volatile because the test thread writes it while the parts' coroutines read it on
         * their own threads.
         */
        @Volatile var offline = false
        /**
         * Picks which calls wait on release; the default holds none.
         */
        @Volatile var held: (HttpCall) -> Boolean = { false }
        /**
         * Completed at most once, so after release every held call, earlier or later, goes
         * straight through.
         */
        val release = CompletableDeferred<Unit>()
        override suspend fun execute(call: HttpCall): HttpReply {
            if (offline) throw IOException("offline")
            // Offline is checked first, so an offline call fails at once and is never held.
            if (held(call)) release.await()
            return inner.execute(call)
        }
    }

    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    /**
     * The URL and key properties must be in place before app.cloudConfig is read. The synchronous
     * executor makes work the parts enqueue run on the calling thread.
     */
    private val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.cloudConfig
    }
    /**
     * Closed in stop once the scope is cancelled, so no coroutine should still be sending through
     * it.
     */
    private val transport = KtorHttpTransport(config, CIO.create())
    private val network = Network(transport)
    /**
     * The session file sits in the no-backup directory, under a fixed test key, and is tied to the
     * config's environment id.
     */
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    /**
     * Both consent checks read the app's privacy consent live, so accepting CLOUD_SYNC in a test
     * changes what the auth repository allows without rebuilding it.
     */
    private val auth = AuthRepository(
        config, network, store,
        cloudAllowed = { app.privacyConsent.snapshot().cloudAccepted },
        accountDataAllowed = app.privacyConsent::cloudAccountAccepted,
    )
    /**
     * A SupervisorJob keeps one failing child from cancelling the reminders and repository work
     * that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val repository =
        CloudRepository(AuthCloudGateway(auth), RoomCloudCache(app.database), config.environmentId, app.nursingTimerStore, app.privacyConsent, scope)
    private val models = ViewModelStore()
    /**
     * Counts calls of the logout callback passed last to the factory; the logout test waits for it
     * to rise above zero.
     */
    private var logouts = 0
    /**
     * Runs during construction, so the stored session is already on disk when model() builds the
     * view model.
     */
    private val userId = runBlocking {
        val session = server.auth.signIn("+8613800000000")
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
        session.userId
    }

    @After
    fun stop() {
        // Clearing the store clears its view models before the scope, transport and server they
        // use are shut.
        models.clear()
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        scope.cancel()
        transport.close()
        server.close()
    }

    /**
     * Each call makes and starts a new reminder coordinator and rights repository.
     * ViewModelProvider keys by class, so a second call on the same store returns the first model
     * and leaves the new factory unused.
     */
    private fun model(): CloudViewModel {
        val reminders = ReminderCoordinator(app, config.environmentId, auth, config.enabled) { app.privacyConsent.snapshot().cloudAccepted }
            .also { it.start(scope) }
        val rights = RightsRepository(AuthCloudGateway(auth), RightsLifecycleImpl(app), PreferencesDeletionTicketStore(app, config.environmentId))
        val factory = CloudViewModel.factory(
            auth, repository, config.enabled, FamilyRepository(auth, StoreKitEntitlementReader(auth, config, network)),
            app.nursingTimerStore, app.privacyConsent, rights, reminders, app::startCloudServices, config.environmentId, app,
            app.telemetry, app.telemetryBinding::loginCompleted,
        ) { logouts++ }
        // The provider runs the factory only when the store has no CloudViewModel yet.
        return ViewModelProvider(models, factory)[CloudViewModel::class.java]
    }

    /** A model on the device's accepted cloud consent, with [babies] loaded and one of them selected. */
    private fun signedIn(vararg babies: String): CloudViewModel {
        // Consent must be accepted before the model exists, or its startup sees cloud use refused.
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        return model().also { model -> foreground(model, *babies) }
    }

    /**
     * The revalidation that loads the babies at sign-in reads the blanked user key and stops there,
     * so they load when the app comes to the foreground, as MainActivity reports it.
     */
    private fun foreground(model: CloudViewModel, vararg babies: String) {
        // Waits until the account's privacy consent is bound and no bootstrap is still running, so
        // the foreground load is not overtaken by one.
        until { model.accountPrivacyAccepted.value && model.activeBootstrapCount == 0 }
        model.onForeground()
        // Passes only once the babies are loaded, one of the expected ids is selected and no load
        // is in progress.
        until { model.cloud.value.babiesLoaded && model.cloud.value.selectedBabyId in babies && !model.cloud.value.loading }
    }

    /** Waits for work the model runs on the main looper and the parts' own coroutines. */
    private fun <T : Any> await(value: () -> T?): T {
        // Twenty seconds of wall time, since Robolectric's looper clock does not move with the
        // parts' own threads.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Each round runs all due main-looper work first, then checks, then sleeps 20 ms so
            // the parts' threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * takeIf turns false into null, so await keeps polling until the condition holds.
     */
    private fun until(condition: () -> Boolean) = await { condition().takeIf { it } }

    /**
     * Synchronised on the server's store because the server serves requests on its own threads.
     */
    private fun seedBaby(name: String = "小米"): String = synchronized(server.store) {
        val id = UUID.randomUUID().toString()
        server.store.insert("babies", buildJsonObject {
            put("id", id)
            put("user_id", userId)
            put("name", name)
            put("birth_date", "2024-01-01")
            put("created_at", Instant.now().toString())
            put("updated_at", Instant.now().toString())
        })
        id
    }

    /**
     * Defaults to an hour ago; timestamp is cut to whole seconds while created_at and updated_at
     * keep the full instant.
     */
    private fun seedDiaper(babyId: String, at: Instant = Instant.now().minus(1, ChronoUnit.HOURS)): String = synchronized(server.store) {
        val id = UUID.randomUUID().toString()
        server.store.insert("baby_events", buildJsonObject {
            put("id", id)
            put("baby_id", babyId)
            put("type", "diaper")
            put("timestamp", at.truncatedTo(ChronoUnit.SECONDS).toString())
            put("created_at", at.toString())
            put("updated_at", at.toString())
            put("version", 1)
            put("recorded_by_user_id", userId)
            put("updated_by_user_id", userId)
            put("raw_text", "")
            put("source", "manual")
            put("notes", JsonNull)
            put("related_event_id", JsonNull)
            put("diaper_data", buildJsonObject { put("diaper_type", "pee") })
        })
        id
    }

    /**
     * Null when the server has no row with this id, which is how the offline test shows a queued
     * save never arrived.
     */
    private fun serverRow(eventId: String): JsonObject? = synchronized(server.store) {
        server.store.rows("baby_events").firstOrNull { it.str("id") == eventId }
    }

    @Test
    fun storedSessionIsBoundToTheDevicesCloudConsentAndLoadsItsBabies() {
        val baby = seedBaby()
        // The device's cloud consent is given at the gate; the account it signs in with is bound here.
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        // Accepting device consent alone does not bind this account; the model's sign-in path
        // does, as the next asserts show.
        assertFalse(app.privacyConsent.cloudAccountAccepted(userId))
        val model = model()
        foreground(model, baby)
        assertTrue(model.session.value is AuthState.SignedIn)
        assertTrue(app.privacyConsent.cloudAccountAccepted(userId))
        assertTrue(model.accountPrivacyAccepted.value)
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheAccountsTimerAndCache() {
        val baby = seedBaby()
        val model = signedIn(baby)
        val timer = NursingTimerState(startedAt = Instant.now().minusSeconds(60), runningSince = Instant.now().minusSeconds(60))
        model.setTimer(timer)
        until { model.timer.value == timer }

        // A running timer holds the logout behind a warning.
        model.requestLogout()
        // A running timer leaves the session signed in and only raises the warning flag.
        until { model.work.value.logoutHasNursingTimer }
        assertTrue(model.session.value is AuthState.SignedIn)

        model.logout()
        until { model.session.value is AuthState.SignedOut && logouts > 0 }
        // The timer store is cleared asynchronously, so this waits rather than asserting once.
        until { app.nursingTimerStore.load(userId, baby) == null }
        assertNull(model.timer.value)
        assertNull(store.read())
        assertTrue(model.cloud.value.babies.isEmpty())
        // pendingCount may be null when there is nothing to count; null is treated as zero.
        assertEquals(0, runBlocking { RoomCloudCache(app.database).pendingCount(config.environmentId, userId) ?: 0 })
    }

    @Test
    fun recordIsDeletedThenRestored() {
        val baby = seedBaby()
        val id = seedDiaper(baby)
        val model = signedIn(baby)
        val event = await { model.cloud.value.events.firstOrNull { it.id == id } }

        var deleted = false
        model.delete(event) { deleted = true }
        until { deleted }
        // Deletion is soft: the row stays on the server with deleted_at set.
        assertNotNull(serverRow(id)!!.str("deleted_at"))
        assertEquals(id, model.work.value.lastDeletedId)

        var restored = false
        model.restore(model.cloud.value.deletedEvents.single { it.id == id }) { restored = true }
        until { restored }
        assertNull(serverRow(id)!!.str("deleted_at"))
        assertNull(model.work.value.lastDeletedId)
        assertTrue(model.cloud.value.events.any { it.id == id })
    }

    @Test
    fun writeQueuedOfflineIsSentOnRetry() {
        val baby = seedBaby()
        val model = signedIn(baby)
        network.offline = true
        val id = UUID.randomUUID().toString()
        var saved = false
        // The save completes and fires its callback while offline, leaving the write queued as one
        // pending operation under the caller's id.
        model.save(CoreEventDraft("diaper", Instant.now().truncatedTo(ChronoUnit.SECONDS), buildJsonObject { put("diaper_type", "poop") }), id, null, null) { saved = true }
        until { saved }
        assertEquals(id, model.cloud.value.pendingOperations.single().eventId)
        assertNull(serverRow(id))

        network.offline = false
        // Only after the network is back does retry flush the queue; the row then appears with
        // version "1".
        model.retry()
        until { model.cloud.value.pendingOperations.isEmpty() }
        assertEquals("1", serverRow(id)!!.str("version"))
    }

    @Test
    fun lostConnectivityShowsOfflineUntilARefreshReadsTheServerAgain() {
        val baby = seedBaby()
        val model = signedIn(baby)
        network.offline = true
        // The flag is set on the transport too, so any read the model makes here also fails.
        model.onConnectivityLost()
        until { model.cloud.value.offline }

        network.offline = false
        val id = seedDiaper(baby)
        // The diaper is seeded after going offline, so seeing it proves the refresh read the
        // server again.
        model.refresh()
        until { !model.cloud.value.offline && model.cloud.value.events.any { it.id == id } }
    }

    @Test
    fun statisticsCoverTheSelectedBabysRecords() {
        val baby = seedBaby()
        seedDiaper(baby)
        val model = signedIn(baby)
        model.loadStats(7)
        val stats = await { model.stats.value.result }
        assertEquals(baby, stats.babyId)
        assertEquals(7, stats.days.size)
        // Exactly one wet diaper: the one seeded an hour ago, inside the seven-day window.
        assertEquals(1, stats.wetDiapers)
        assertFalse(model.stats.value.loading)
    }

    @Test
    fun widgetTapOpensItsRecordForTheSelectedBabyAndAnotherAccountsWidgetOnlyHome() {
        val baby = seedBaby()
        val model = signedIn(baby)
        model.openFromWidget(null, WidgetTapAction.RECORD_DIAPER_PEE)
        val command = await { model.widgetCommand.value }
        assertEquals(WidgetTapAction.RECORD_DIAPER_PEE, command.action)
        assertEquals(baby, command.babyId)
        model.consumeWidgetCommand(command.requestId)

        // A widget tied to a different account hash falls back to opening home with no baby,
        // whatever action it asked for.
        model.openFromWidget(WidgetInstanceConfig(7, accountHash = widgetHash("another-user")), WidgetTapAction.RECORD_DIAPER_PEE)
        val other = await { model.widgetCommand.value }
        assertEquals(WidgetTapAction.OPEN_HOME, other.action)
        assertNull(other.babyId)
    }

    @Test
    fun statisticsLoadedForABabyNoLongerSelectedAreDropped() {
        val first = seedBaby()
        val second = seedBaby("小豆")
        seedDiaper(first)
        val model = signedIn(first, second)
        val shown = model.cloud.value.selectedBabyId!!
        // Only the stats read is held, so selecting another baby still loads while the stats
        // request waits.
        network.held = { it.path.contains("get_android_stat_events_v1") }
        model.loadStats(7)
        // Loading turning true shows the stats request has started; with this filter it is waiting
        // on release.
        until { model.stats.value.loading }

        model.select(if (shown == first) second else first)
        until { model.cloud.value.selectedBabyId != shown }
        network.release.complete(Unit)
        // The held read now finishes; what it brings must not reach the newly selected baby's state.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
        assertFalse(model.stats.value.loading)
        assertNull(model.stats.value.result)
    }

    @Test
    fun aFormThatLeavesLateDoesNotReleaseTheNewerFormsGuard() {
        val model = signedIn(seedBaby())
        val guard = model.activeTogetherFormGuard
        val older = Any()
        val newer = Any()
        // The newer form's update replaces the older as the attached one.
        guard.update(older, busy = false, dirty = true, uncertain = false, eventIds = emptyList()) { _, _ -> }
        guard.update(newer, busy = true, dirty = true, uncertain = false, eventIds = listOf("e")) { _, _ -> }
        // Disposing a form that is no longer attached leaves the newer form's busy guard in place.
        FormGuardDisposable(guard, older).dispose()
        assertTrue(guard.isAttached && guard.isBusy)

        FormGuardDisposable(guard, newer).dispose()
        // Disposing the attached form detaches the guard and clears its dirty flag and event ids.
        assertFalse(guard.isAttached || guard.isDirty)
        assertTrue(guard.currentEventIds.isEmpty())
    }

    @Test
    fun timerBelongsToTheBabyItWasStartedFor() {
        val first = seedBaby()
        val second = seedBaby("小豆")
        val model = signedIn(first, second)
        val shown = model.cloud.value.selectedBabyId!!
        val other = if (shown == first) second else first
        val timer = NursingTimerState(startedAt = Instant.now().minusSeconds(120), runningSince = Instant.now().minusSeconds(120))
        model.setTimer(timer)
        until { model.timer.value == timer }

        model.select(other)
        until { model.cloud.value.selectedBabyId == other && !model.cloud.value.loading }
        // Switching babies hides the timer from the model without deleting it.
        until { model.timer.value == null }
        // The timer is stored per account and baby, so the first baby keeps it and it returns when
        // that baby is selected again.
        assertEquals(timer, app.nursingTimerStore.load(userId, shown))

        model.select(shown)
        until { model.timer.value == timer }
    }
}
