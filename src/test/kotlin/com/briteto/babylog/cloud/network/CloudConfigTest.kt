/*
 * Checks how CloudConfig is built and refused. One path is the application reading system
 * properties. The others are the localDebug, staging, production and productionMembership
 * factories, each of which throws with a short reason code when its origin, host, key, build kind
 * or callback does not fit. A built config then joins only rooted, plain paths onto its origin
 * through url. Reasons are read from the thrown message, and the properties are cleared after each
 * test.
 */
package com.briteto.babylog.cloud.network

import com.briteto.babylog.BabyLogApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {
    @After
    fun clearSetting() {
        // The application takes its cloud setting from these properties, so leaving them set would
        // change the config that later tests see.
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
    }

    /**
     * Returns the thrown message, or null when the block finishes, so an unexpected success shows
     * up as a failed equality check.
     */
    private fun refusal(block: () -> Unit): String? =
        runCatching(block).exceptionOrNull()?.message

    @Test
    fun appTakesTheLocalCloudFromItsSetting() {
        System.setProperty("babylog.cloud.url", "http://localhost:8787")
        System.setProperty("babylog.cloud.key", "local-anon-key")
        // The application's cloudConfig picks up the URL and key set just above. url appends the
        // path to the origin unchanged.
        val config = (RuntimeEnvironment.getApplication() as BabyLogApplication).cloudConfig
        assertTrue(config.enabled)
        assertEquals("http://localhost:8787/rest/v1/babies", config.url("/rest/v1/babies"))
    }

    @Test
    fun localDebugTakesOnlyALocalOriginInADebugBuild() {
        assertTrue(CloudConfig.localDebug("http://10.0.2.2:54321", "key", debugBuild = true).enabled)
        // A release build is refused before the host is looked at, even for localhost. A non-local
        // host, an origin with a path, a blank key and an https callback each have their own code.
        assertEquals("debug_build_required", refusal { CloudConfig.localDebug("http://localhost:1", "key", debugBuild = false) })
        assertEquals("host_not_allowlisted", refusal { CloudConfig.localDebug("http://example.org", "key", debugBuild = true) })
        assertEquals("invalid_cloud_origin", refusal { CloudConfig.localDebug("http://localhost:1/api", "key", debugBuild = true) })
        assertEquals("invalid_public_key", refusal { CloudConfig.localDebug("http://localhost:1", " ", debugBuild = true) })
        assertEquals("invalid_callback", refusal {
            CloudConfig.localDebug("http://localhost:1", "key", debugBuild = true, appleCallbackUri = "https://localhost/callback")
        })
    }

    @Test
    fun stagingNeedsHttpsOnAnAllowedHostAndProductionItsOwnOrigin() {
        val hosts = setOf("staging.test")
        assertTrue(CloudConfig.staging("https://staging.test", "key", hosts).enabled)
        assertEquals("https_required", refusal { CloudConfig.staging("http://staging.test", "key", hosts) })
        // Adding a wildcard entry next to the exact host turns the same origin's success into
        // host_not_allowlisted.
        assertEquals("host_not_allowlisted", refusal { CloudConfig.staging("https://staging.test", "key", setOf("staging.test", "*.test")) })
        // staging refuses the production host even when the caller lists it as allowed.
        assertEquals("production_forbidden", refusal {
            CloudConfig.staging("https://api.nursery-notes.example", "key", setOf("api.nursery-notes.example"))
        })
        // production refuses a debug build even at PRODUCTION_ORIGIN. productionMembership refuses
        // any other origin in a release build. Both use the same code.
        assertEquals("invalid_production_configuration", refusal {
            CloudConfig.production(CloudConfig.PRODUCTION_ORIGIN, "key", debugBuild = true)
        })
        assertEquals("invalid_production_configuration", refusal {
            CloudConfig.productionMembership("https://staging.test", debugBuild = false)
        })
    }

    @Test
    fun urlTakesOnlyARelativePathOfAnEnabledConfig() {
        val config = CloudConfig.localDebug("http://localhost:1", "key", debugBuild = true)
        // A path must start with exactly one slash and carry no percent-encoded dot segments. A
        // disabled config refuses every path with cloud_disabled.
        assertEquals("invalid_relative_path", refusal { config.url("rest/v1/babies") })
        assertEquals("invalid_relative_path", refusal { config.url("//evil.test/x") })
        assertEquals("invalid_relative_path", refusal { config.url("/rest/v1/%2e%2e") })
        assertEquals("cloud_disabled", refusal { CloudConfig.disabled().url("/rest/v1/babies") })
    }
}
