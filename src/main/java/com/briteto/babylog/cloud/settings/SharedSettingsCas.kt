/*
 * Saves a patch to the four shared settings fields of a baby with compare-and-set, posting it to
 * an RPC endpoint through caller-supplied read, which returns the baby and the caller's role, and
 * send. Before posting, the role must be owner or admin, and the expected snapshot must match the
 * current revision and field values. A network failure triggers a re-read that counts as success
 * only if the revision advanced and the patch is visible. A success reply must carry baseline plus
 * one and the merged fields, and a final read must still show the patch.
 */
package com.briteto.babylog.cloud.settings

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owner-or-admin compare-and-set save for shared baby-level settings fields.
 * All network I/O is supplied by the caller.
 */
object SharedSettingsCas {
    /**
     * Only these keys may appear in a patch, and every baby object read or returned must contain
     * all of them.
     */
    val fields = setOf(
        "tracking_event_types",
        "diaper_tracking_scope",
        "solid_food_started_at",
        "solid_food_texture_stage",
    )

    suspend fun save(
        expected: CloudBaby,
        patch: JsonObject,
        read: suspend () -> Pair<CloudBaby, String>,
        send: suspend (HttpCall) -> HttpReply,
    ): CloudBaby {
        // An empty patch passes this check and, since it matches anything, is returned as the
        // current baby without sending.
        require(patch.keys.all(fields::contains))
        val rpc = "update_baby_shared_settings_v1"
        val (current0, role0) = read()
        var current = current0
        requireManager(role0)
        val expectedRevision = sharedSettingsRevision(expected.raw) ?: throw SharedSettingsUnavailable()
        val baseline = sharedSettingsRevision(current.raw) ?: throw SharedSettingsUnavailable()
        if (!current.raw.keys.containsAll(fields)) invalid()
        if (current.id != expected.id || current.ownerId != expected.ownerId) conflict()
        if (baseline != expectedRevision) conflict()
        // A missing key counts as JsonNull, so an absent field and an explicit null compare equal.
        if (fields.any { (current.raw[it] ?: JsonNull) != (expected.raw[it] ?: JsonNull) }) conflict()
        if (matches(current.raw, patch)) return current
        // The server must answer with baseline plus one, which would overflow here.
        if (baseline == Long.MAX_VALUE) throw SharedSettingsUnavailable()
        val body = buildJsonObject {
            put("p_baby_id", current.id)
            put("p_expected_revision", baseline)
            put("p_patch", patch)
        }.toString()
        val reply = try {
            checkReply(send(HttpCall("POST", "/rest/v1/rpc/$rpc", body = body)))
        } catch (error: CloudException) {
            // Only NETWORK failures, including 408, 429 and 5xx mapped by checkReply, may have
            // saved anyway, so only they lead to recovery.
            if (error.failure != CloudFailure.NETWORK) throw error
            val recovered = try {
                val (fresh, role) = read()
                requireManager(role)
                fresh
            } catch (cause: CloudException) {
                if (cause.failure in setOf(CloudFailure.FORBIDDEN, CloudFailure.AUTH_REQUIRED, CloudFailure.SCOPE_RESET)) throw cause
                throw error
            }
            if (!recovered.raw.keys.containsAll(fields) || recovered.id != current.id || recovered.ownerId != current.ownerId) invalid()
            val recoveredRevision = sharedSettingsRevision(recovered.raw) ?: throw SharedSettingsUnavailable()
            // For example, baseline 7 and a re-read revision of 8 with the patched values present
            // is taken as this save having landed.
            if (recoveredRevision <= baseline || !matches(recovered.raw, patch)) throw error
            return recovered
        }
        val responseObject = try {
            (Json.parseToJsonElement(reply.body) as? JsonObject) ?: invalid()
        } catch (e: IllegalArgumentException) {
            invalid()
        }
        val responseBaby = try {
            CloudBaby.decode(responseObject)
        } catch (e: IllegalArgumentException) {
            invalid()
        }
        if (!responseObject.keys.containsAll(fields) || responseBaby.id != current.id || responseBaby.ownerId != current.ownerId) invalid()
        val responseRevision = sharedSettingsRevision(responseObject)
        if (responseRevision == null || responseRevision != baseline + 1L) invalid()
        // Fields the patch omits keep their current value, so the response must equal the patch
        // merged over the pre-save state.
        val expectedRaw = JsonObject(
            fields.associateWith { patch[it] ?: current.raw[it] ?: JsonNull }.toMap(LinkedHashMap())
        )
        if (!matches(responseObject, expectedRaw)) invalid()
        current = run {
            val (fresh, role) = read()
            requireManager(role)
            fresh
        }
        if (!current.raw.keys.containsAll(fields) || current.id != responseBaby.id || current.ownerId != responseBaby.ownerId) invalid()
        val freshRevision = sharedSettingsRevision(current.raw)
        if (freshRevision == null || freshRevision < responseRevision) invalid()
        // The final read may be newer than the reply but must still hold the patched values, else
        // the save is reported as a conflict.
        if (!matches(current.raw, patch)) conflict()
        return current
    }

    private fun conflict(): Nothing = throw CloudException(CloudFailure.CONFLICT)
    private fun invalid(): Nothing = throw CloudException(CloudFailure.INVALID_RESPONSE)
    private fun matches(raw: JsonObject, patch: JsonObject): Boolean =
        patch.all { (key, value) -> (raw[key] ?: JsonNull) == value }
    private fun requireManager(role: String) {
        if (role !in setOf("owner", "admin")) throw CloudException(CloudFailure.FORBIDDEN)
    }
    private fun checkReply(reply: HttpReply): HttpReply {
        if (reply.status == 404 || reply.status == 405) throw SharedSettingsUnavailable()
        if (reply.status in 200..299) return reply
        // A non-2xx body containing this marker is treated as the RPC being unavailable rather
        // than rejected.
        if (reply.body.contains("PGRST202")) throw SharedSettingsUnavailable()
        throw CloudException(
            when (reply.status) {
                401 -> CloudFailure.AUTH_REQUIRED
                403 -> CloudFailure.FORBIDDEN
                409 -> CloudFailure.CONFLICT
                408, 429, in 500..599 -> CloudFailure.NETWORK
                else -> CloudFailure.REJECTED
            }
        )
    }
}
