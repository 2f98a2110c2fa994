/*
 * Models a server account deletion ticket and converts it to and from a JSON row. decode checks
 * each field and throws when the id, status, request time or retry count is missing or malformed,
 * and json writes the keys that decode reads. An optional binding holds a SHA-256 hex digest of
 * the canonical user id, so a stored ticket can be matched to an account without storing the id
 * itself.
 */
package com.briteto.babylog.cloud.rights

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Server deletion ticket. */
data class AccountDeletionTicket(
    val id: String,
    val status: AccountDeletionStatus,
    val requestedAt: Instant,
    val slaDueAt: Instant?,
    val completedAt: Instant?,
    val retryCount: Int,
    /** SHA-256 hex digest of the canonical user id; null when the ticket is unbound. */
    val accountBinding: String? = null,
) {
    /**
     * An unbound ticket matches no user; otherwise the user id is hashed as in forAccount and the
     * digests are compared.
     */
    fun belongsTo(userId: String): Boolean =
        this.accountBinding != null && accountBinding == binding(userId)

    /**
     * Returns a copy bound to this user with every other field unchanged.
     */
    fun forAccount(userId: String): AccountDeletionTicket = copy(accountBinding = binding(userId))

    /**
     * Prints only the status, so ids, times and the binding never appear in the text.
     */
    override fun toString(): String = "AccountDeletionTicket(status=$status, contents=redacted)"

    /** Persisted shape of the ticket. */
    fun json(): JsonObject = buildJsonObject {
        put("id", id)
        put("status", status.wire)
        put("requested_at", requestedAt.toString())
        // Absent times are written as explicit JSON null rather than left out.
        put("sla_due_at", slaDueAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
        put("completed_at", completedAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
        put("retry_count", retryCount)
        // The binding is written only when present.
        accountBinding?.let { put("account_binding", it) }
    }

    companion object {
        fun decode(row: JsonObject): AccountDeletionTicket {
            val id = canonicalId(requireNotNull(text(row, "id")))
            val status = AccountDeletionStatus.decode(text(row, "status"))
            val requestedAt = parseCloudInstant(requireNotNull(text(row, "requested_at")))
            val slaDueAt = text(row, "sla_due_at")?.let(::parseCloudInstant)
            val completedAt = text(row, "completed_at")?.let(::parseCloudInstant)
            // A missing, non-numeric or negative retry_count fails with IllegalArgumentException.
            val retry = requireNotNull((row["retry_count"] as? JsonPrimitive)?.intOrNull)
            require(retry >= 0)
            // An absent binding is accepted; a present one must be a SHA-256 hex digest.
            val binding = text(row, "account_binding")
            // Accepts exactly 64 lowercase hex characters, the form that binding produces with
            // %02x, so an uppercase digest is rejected.
            if (binding != null) require(Regex("[a-f0-9]{64}").matches(binding))
            return AccountDeletionTicket(
                id = id,
                status = status,
                requestedAt = requestedAt,
                slaDueAt = slaDueAt,
                completedAt = completedAt,
                retryCount = retry,
                accountBinding = binding,
            )
        }

        private fun binding(userId: String): String {
            // The id is canonicalized before hashing, so ids that canonicalId maps to the same
            // value get the same binding.
            val digest = MessageDigest.getInstance("SHA-256").digest(canonicalId(userId).toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
