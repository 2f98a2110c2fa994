/*
 * Runs AndroidUpdateController with installed versionCode 26 on API 35. Each check waits for the
 * first state after Checking. The first test goes through PublicAndroidReleaseSource to a
 * StubServer that serves an encoded AndroidRelease, or nothing. The second feeds the release
 * straight from an inline AndroidReleaseSource to cover the comparison rules.
 */
package com.briteto.babylog.updates

import com.briteto.babylog.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Each check starts its own server, and every server is closed after the test.
     */
    private val servers = mutableListOf<StubServer>()

    @After
    fun stop() {
        System.clearProperty("babylog.release.url")
        servers.forEach(StubServer::close)
    }

    /**
     * versionName is derived as "0.<code>", so 27 gives "0.27". sha256 is 64 characters, and
     * minSdk defaults to 28, below the device's 35.
     */
    private fun release(versionCode: Int, minSdk: Int = 28) = AndroidRelease(
        schemaVersion = 1, channel = "cn-official", status = "published", versionName = "0.$versionCode",
        versionCode = versionCode, apkUrl = "https://downloads.example/android/babylog-$versionCode.apk",
        sha256 = "ab".repeat(32), minSdk = minSdk, publishedAt = "2026-01-01T00:00:00Z", notes = listOf("修复问题"),
    )

    /** The release source the about page makes, pointed at the local server by babylog.release.url. */
    private fun check(published: AndroidRelease?): AndroidUpdateState = runBlocking {
        // A null release is passed through as null JSON, so the server publishes nothing.
        val json = published?.let { Json.encodeToString(AndroidRelease.serializer(), it) }
        val server = StubServer(release = json).also(servers::add)
        // Set before PublicAndroidReleaseSource is built, so the source reads this server's
        // address. use closes the source afterwards.
        System.setProperty("babylog.release.url", server.baseUrl)
        PublicAndroidReleaseSource().use { source ->
            val controller = AndroidUpdateController(source, this, currentVersionCode = 26, deviceSdk = 35)
            controller.check()
            controller.state.first { it != AndroidUpdateState.Checking }
        }
    }

    @Test
    fun checkingReadsTheReleaseThatTheServerPublishes() {
        // 27 is above the installed 26, and minSdk 28 is at most 35, so the release is compatible.
        assertEquals(AndroidUpdateState.Available(release(27), compatible = true), check(release(27)))
        assertEquals(AndroidUpdateState.Unpublished, check(null))
    }

    /** The installed versionCode 26 on API 35 against the published one. */
    @Test
    fun versionsCompareByCodeAndTheDeviceMustMeetTheMinimumSdk() {
        fun outcome(release: AndroidRelease): AndroidUpdateState = runBlocking {
            val controller = AndroidUpdateController(
                object : AndroidReleaseSource { override suspend fun fetch() = release }, this, 26, 35,
            )
            controller.check()
            controller.state.first { it != AndroidUpdateState.Checking }
        }
        // The same code gives Latest, and a lower code gives Ahead.
        assertEquals(AndroidUpdateState.Latest, outcome(release(26)))
        assertEquals(AndroidUpdateState.Ahead, outcome(release(25)))
        // minSdk 36 is above the device's 35, so the release is still reported Available but
        // marked not compatible.
        assertEquals(AndroidUpdateState.Available(release(30, minSdk = 36), compatible = false), outcome(release(30, minSdk = 36)))
        // A published release without a trusted download address fails validation.
        assertEquals(AndroidUpdateState.Failed, outcome(release(27).copy(apkUrl = "http://downloads.example/android/a.apk")))
    }
}
