package com.briteto.babylog.updates

import com.briteto.babylog.cloud.network.CloudConfig
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.KtorHttpTransport
import java.net.URI

/**
 * Reads the public release JSON of ANDROID_RELEASE_URL over the app's HTTP transport. The system
 * property babylog.release.url (an origin such as http://localhost:8787) serves it from this
 * machine instead; localDebug accepts only a local origin, so the setting can point nowhere else.
 */
class PublicAndroidReleaseSource(
    private val transport: KtorHttpTransport = KtorHttpTransport(releaseOrigin()),
) : AndroidReleaseSource, AutoCloseable {
    override suspend fun fetch(): AndroidRelease {
        val reply = transport.execute(HttpCall("GET", URI(ANDROID_RELEASE_URL).rawPath))
        check(reply.status in 200..299) { "release_unavailable" }
        return parseAndroidRelease(reply.body)
    }

    override fun close() = transport.close()
}

private fun releaseOrigin(): CloudConfig = System.getProperty("babylog.release.url")
    ?.let { CloudConfig.localDebug(it, "public", debugBuild = true) }
    ?: URI(ANDROID_RELEASE_URL).let { CloudConfig.staging("${it.scheme}://${it.host}", "public", setOf(it.host)) }
