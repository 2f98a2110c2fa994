/*
 * Runs the app's own telemetry binding and runtime against a StubServer, signed out, with only
 * local-records consent accepted in init. Consent set through the runtime gates what the
 * foreground hooks queue and upload. waitFor polls real time because uploads finish on other
 * threads. The second test calls telemetryBindingDecision directly with pairs of known and allowed
 * flags, without any server.
 */
package com.briteto.babylog.telemetry

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.stubs.StubServer
import com.briteto.babylog.telemetry.integration.telemetryBindingDecision
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's telemetry, signed out with local records accepted, uploading to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TelemetryJobTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication

    /**
     * Runs at construction, before any test touches app.telemetryBinding, so the binding sees the
     * server address and local consent from the start.
     */
    init {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        app.privacyConsent.accept(PrivacyScope.LOCAL_RECORDS, guardianConfirmed = true)
    }

    @After
    fun stop() {
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        server.close()
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 seconds of wall time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun optedInEventsAreUploadedAndOptingOutDropsAndStopsThem() = runBlocking {
        val binding = app.telemetryBinding
        val runtime = app.telemetry
        // Uploads are only possible once the binding is ready and its current decision allows
        // collection.
        waitFor { binding.ready.value && binding.current.value.allowed }
        runtime.setConsent(metricsEnabled = true, diagnosticsEnabled = false)
        // Setting consent through the runtime also marks it as reviewed.
        assertEquals(TelemetryConsent(metricsEnabled = true, diagnosticsEnabled = false, reviewed = true), runtime.consent.value)

        // Coming to the foreground counts an app open; leaving it sends the queue.
        binding.foregroundStarted()
        binding.foregroundStopped(changingConfigurations = false)
        waitFor { server.analyticsEvents.isNotEmpty() }
        val event = server.analyticsEvents.single()
        // JsonElement.toString keeps the JSON quotes, so the expected value is the quoted string.
        assertEquals("\"app_opened\"", event["name"].toString())
        assertEquals("\"0.7.1\"", event.getValue("properties").jsonObject["app_version"].toString())

        runtime.setConsent(metricsEnabled = false, diagnosticsEnabled = false)
        binding.foregroundStarted()
        runtime.track(TelemetryEvent.FEATURE_ENTRY_OPENED)
        binding.foregroundStopped(changingConfigurations = false)
        // Waits for queued events to be written, then sleeps 500 ms to give any upload time to
        // arrive before counting.
        runtime.awaitPersistence()
        Thread.sleep(500)
        // Still only the app_opened event from before the opt-out.
        assertEquals(1, server.analyticsEvents.size)
        assertFalse(runtime.consent.value.metricsEnabled)
    }

    /** Uploads wait for a known placement that allows them, and for the account's own acceptance once signed in. */
    @Test
    fun collectionIsAllowedOnlyUnderTheConsentThatCoversIt() {
        // Reduces the decision to a known-to-allowed pair, with "env" as the environment id.
        fun decide(state: AuthState, local: Boolean, cloud: Boolean, account: Boolean) =
            telemetryBindingDecision(state, "env", local, cloud, account).let { it.known to it.allowed }
        assertEquals(true to true, decide(AuthState.SignedOut(0), local = true, cloud = false, account = false))
        // Without local consent the state is known but collection is refused.
        assertEquals(true to false, decide(AuthState.SignedOut(0), local = false, cloud = false, account = false))
        // With the cloud accepted, a signed-out state before restore is not known yet.
        assertEquals(false to false, decide(AuthState.SignedOut(0), local = true, cloud = true, account = false))
        // The same signed-out state with 1 in place of 0 is known and allowed.
        assertEquals(true to true, decide(AuthState.SignedOut(1), local = true, cloud = true, account = false))
        // Once signed in, the cloud consents alone are not enough without the account's
        // acceptance.
        assertEquals(true to false, decide(AuthState.SignedIn("u", 1, "s"), local = true, cloud = true, account = false))
        assertEquals(true to true, decide(AuthState.SignedIn("u", 1, "s"), local = true, cloud = true, account = true))
        // An empty third SignedIn value refuses collection even with every acceptance given.
        assertEquals(true to false, decide(AuthState.SignedIn("u", 1, ""), local = true, cloud = true, account = true))
    }
}
