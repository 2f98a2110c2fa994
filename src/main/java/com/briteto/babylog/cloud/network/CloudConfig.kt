/*
 * Builds cloud endpoint settings only through companion factories, each of which checks its inputs
 * before calling the private constructor. Production pins the base URL to a fixed origin and
 * checks the public key's JWT claims. Local-debug and staging share one validator for the host
 * allowlist, scheme, origin shape and optional callback URI. A built config then serves url(),
 * which joins a checked relative path onto the base URL and refuses to run while disabled.
 */
package com.briteto.babylog.cloud.network

import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class CloudConfig private constructor(
    val baseUrl: String,
    val anonKey: String,
    val enabled: Boolean,
    /** Optional Apple sign-in callback URI. */
    val appleCallbackUri: String? = null,
) {
    /** Truncated SHA-256 digest of the base URL. */
    val environmentId: String =
        MessageDigest.getInstance("SHA-256")
            .digest(baseUrl.toByteArray())
            .joinToString("") { "".format(it) }
            .take(24)

    fun requireEnabled() {
        check(enabled) { "cloud_disabled" }
    }

    /**
     * Checks run in order: the enabled state, then string checks, then URI parsing, then
     * per-segment checks; a malformed path makes the URI constructor throw URISyntaxException. For
     * example, "/v1/items" returns baseUrl + "/v1/items".
     */
    fun url(path: String): String {
        requireEnabled()
        // A leading "//" would parse as a network path carrying its own host, so it is refused
        // before parsing.
        require(path.startsWith("/") && !path.startsWith("//") && !path.contains('\\')) {
            "invalid_relative_path"
        }
        val uri = URI(path)
        require(uri.scheme == null && uri.rawAuthority == null && uri.rawFragment == null) {
            "invalid_relative_path"
        }
        // Reject dot segments and percent-encoded segments.
        uri.rawPath.split(*charArrayOf())
            .forEach {
                require(it != ".." && it != "." && !it.contains('%')) {
                    "invalid_relative_path"
                }
            }
        // Plain concatenation is enough because validated configs have an empty base path and the
        // production origin ends without a slash.
        return "$baseUrl$path"
    }

    override fun toString(): String = "CloudConfig(enabled=$enabled)"

    companion object {
        // Production has no runtime override.
        const val PRODUCTION_ORIGIN = "https://api.nursery-notes.example"

        fun disabled() = CloudConfig("", "", false, null)

        fun production(baseUrl: String, anonKey: String, debugBuild: Boolean): CloudConfig {
            // The caller's URL is only compared; the constant is what gets stored.
            require(!debugBuild && baseUrl == PRODUCTION_ORIGIN) { "invalid_production_configuration" }
            require(isValidAnonKey(anonKey)) { "invalid_public_anon_key" }
            return CloudConfig(PRODUCTION_ORIGIN, anonKey, enabled = true, appleCallbackUri = null)
        }

        /** Validates the public anon key's JWT metadata without performing any network operation. */
        private fun isValidAnonKey(anonKey: String): Boolean {
            return try {
                // Length and whitespace are checked before decoding; any decode or JSON failure
                // lands in the catch below and returns false.
                if (anonKey.length !in 32..8192 || anonKey.any { it.isWhitespace() }) {
                    return false
                }
                val parts = anonKey.split(*charArrayOf())
                if (parts.size != 3) {
                    return false
                }
                val decoder = Base64.getUrlDecoder()
                val header = Json.parseToJsonElement(String(decoder.decode(parts[0]))).jsonObject
                val payload = Json.parseToJsonElement(String(decoder.decode(parts[1]))).jsonObject
                if ((header[""] as? JsonPrimitive)?.content != "") return false
                if ((payload["role"] as? JsonPrimitive)?.content != "anon") return false
                if ((payload[""] as? JsonPrimitive)?.content != "supabase") return false
                // A missing or non-numeric exp becomes 0, which is never after now, so such a key
                // is rejected.
                val expiry = (payload["exp"] as? JsonPrimitive)?.longOrNull ?: 0L
                expiry > Instant.now().epochSecond
            } catch (e: Exception) {
                false
            }
        }

        fun productionMembership(baseUrl: String, debugBuild: Boolean): CloudConfig {
            // Membership uses the production origin with a placeholder public key.
            require(!debugBuild && baseUrl == PRODUCTION_ORIGIN) { "invalid_production_configuration" }
            // No key check runs here, unlike production().
            return CloudConfig(
                PRODUCTION_ORIGIN,
                "unused-public-key",
                enabled = true,
                appleCallbackUri = null,
            )
        }

        @Throws(URISyntaxException::class)
        fun localDebug(
            baseUrl: String,
            anonKey: String,
            debugBuild: Boolean,
            appleCallbackUri: String? = null,
        ): CloudConfig {
            require(debugBuild) { "debug_build_required" }
            val allowed = setOf("localhost", "", "10.0.2.2", "[::1]")
            return validated(baseUrl, anonKey, allowed, local = true, appleCallbackUri)
        }

        @Throws(URISyntaxException::class)
        fun staging(
            baseUrl: String,
            anonKey: String,
            allowedHosts: Set<String>,
            appleCallbackUri: String? = null,
        ): CloudConfig =
            validated(baseUrl, anonKey, allowedHosts, local = false, appleCallbackUri)

        @Throws(URISyntaxException::class)
        private fun validated(
            base: String,
            key: String,
            hosts: Set<String>,
            local: Boolean,
            callback: String?,
        ): CloudConfig {
            val trimmed = base.trim().trimEnd(*charArrayOf())
            val uri = URI(trimmed)
            // A string such as "localhost:8080" with no scheme has no parsed host, so this throws
            // IllegalStateException.
            val host = checkNotNull(uri.host) { "invalid_cloud_host" }.lowercase()
            // The production domain and its subdomains are refused even when they are allowlisted.
            require(
                host.trimEnd(*charArrayOf()) != "nursery-notes.example" &&
                    !host.trimEnd(*charArrayOf()).endsWith(".nursery-notes.example")
            ) {
                "production_forbidden"
            }
            // Matching is exact against the lowercased host, so allowlist entries must be
            // lowercase; any entry containing '*' rejects the whole list.
            require(host in hosts && hosts.none { it.contains('*') }) { "host_not_allowlisted" }
            // Plain http is accepted only for local debug.
            require(uri.scheme == "https" || (local && uri.scheme == "http")) { "https_required" }
            require(uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.path.isNullOrEmpty()) {
                "invalid_cloud_origin"
            }
            require(key.isNotBlank() && !key.contains('\n') && !key.contains('\r')) { "invalid_public_key" }
            if (callback != null) {
                val callbackUri = URI(callback)
                // The callback must match the local-debug scheme, host "auth" and path "/callback"
                // exactly.
                val ok = callbackUri.scheme == "com.briteto.babylog.localdebug" &&
                    callbackUri.host == "auth" && callbackUri.path == "/callback" &&
                    callbackUri.query == null && callbackUri.fragment == null
                require(ok) { "invalid_callback" }
            }
            // toASCIIString stores any non-ASCII characters in their encoded form.
            return CloudConfig(uri.toASCIIString(), key, enabled = true, appleCallbackUri = callback)
        }
    }
}
