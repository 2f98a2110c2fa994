/*
 * Holds Sentry diagnostic settings and derives sanitized values: release, dist and source revision
 * fall back when malformed, and canReport decides whether events may be sent at all.
 */
package com.briteto.babylog.telemetry.sentry

import java.net.URI

internal data class SentryDiagnosticConfig(
    val dsn: String = "",
    val release: String = "babylog-android@unknown",
    val dist: String = "unknown",
    val sourceRevision: String = "",
    val environment: String = "isolated",
    val debug: Boolean = true,
    val reportDebug: Boolean = false,
) {
    /**
     * Falls back when empty, over 160 characters, or containing another character such as a space.
     */
    internal val safeRelease: String
        get() = release.takeIf {
            it.matches(Regex("[A-Za-z0-9_@.+-]{1,160}"))
        } ?: "babylog-android@unknown"

    internal val safeDist: String
        get() = dist.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,40}")) }
            ?: "unknown"

    /**
     * Null unless lowercase hex of 7 to 40 characters, so uppercase hashes are rejected.
     */
    internal val safeSourceRevision: String?
        get() = sourceRevision.takeIf {
            it.matches(Regex("[a-f0-9]{7,40}"))
        }

    /**
     * With debug set, reporting also needs reportDebug. The DSN must be https with a host, no
     * query or fragment, hex userinfo of 16 to 64 characters and a numeric path such as /42; any
     * exception yields false.
     */
    internal val canReport: Boolean
        get() = (!debug || reportDebug) &&
            environment in setOf("isolated", "production") &&
            runCatching {
                val uri = URI(dsn)
                uri.scheme == "https" &&
                    !uri.host.isNullOrBlank() &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null &&
                    Regex("[a-fA-F0-9]{16,64}").matches(uri.userInfo ?: "") &&
                    Regex("/[0-9]+").matches(uri.path)
            }.getOrDefault(false)
}
