/*
 * Carries out a signed-in user's data-rights actions against a REST backend: exporting one baby's
 * events, deleting a baby, and requesting or refreshing an account-deletion ticket. Each public
 * action captures the current identity, runs under one shared mutex, and goes through call, which
 * rechecks that identity before and after every request, so signing out or switching accounts
 * part-way fails with SCOPE_CHANGED. Permissions come from access, which reads the baby row and
 * then the membership row. Server replies must echo the requested ids before they are used, and
 * parse errors become RightsException codes while cancellation is rethrown unchanged.
 */
package com.briteto.babylog.cloud.rights

import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import java.io.File
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RightsRepository(
    private val gateway: CloudGateway,
    private val lifecycle: RightsLifecycle,
    private val tickets: DeletionTicketStore,
    internal val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Only one export, baby deletion, deletion request or refresh runs at a time. The kotlinx
     * Mutex is not reentrant, so code holding it must not call another of these public actions.
     */
    private val operation = Mutex()

    /**
     * When nobody is signed in, the stored ticket is returned unfiltered. Otherwise it is filtered
     * to the current user.
     */
    fun savedDeletionTicket(): AccountDeletionTicket? {
        val actor = gateway.identity() ?: return tickets.read()
        return savedDeletionTicket(actor)
    }

    /**
     * Identity is checked before and after the read, so an account switch during the read throws
     * SCOPE_CHANGED instead of returning the ticket. The result is null when the stored ticket
     * belongs to another user.
     */
    fun savedDeletionTicket(expectedIdentity: CloudIdentity): AccountDeletionTicket? {
        checkActor(expectedIdentity)
        val ticket = tickets.read()
        checkActor(expectedIdentity)
        return ticket?.takeIf { it.belongsTo(expectedIdentity.userId) }
    }

    suspend fun exportStructured(
        babyId: String,
        stagingDirectory: File,
        destination: ExportDestination,
        expectedIdentity: CloudIdentity? = null,
    ): StructuredExportReceipt {
        // exportStructuredResult fills this holder, so the finally block can still find the
        // staging file when the export throws part-way.
        val staging = Ref.ObjectRef<File?>()
        // This becomes true only after the export ran, the destination accepted the file, and
        // identity and cancellation were checked again. The finally block relies on it to choose
        // between keeping and aborting the destination.
        val succeeded = Ref.BooleanRef()
        return try {
            val actor = captureActor(expectedIdentity)
            // Identity is checked again after the lock is acquired, because it can change while
            // the call waits behind another operation.
            operation.withLock {
                checkActor(actor)
                withContext(Dispatchers.IO) {
                    exportStructuredResult(babyId, actor, stagingDirectory, staging, destination)
                }
            }.also {
                // This runs after the lock is released. A sign-out or cancellation that happened
                // during the export still fails the call, and succeeded stays false so cleanup
                // treats the destination as failed.
                checkActor(actor)
                currentCoroutineContext().ensureActive()
                succeeded.element = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: RightsException) {
            throw error
        } catch (error: Exception) {
            // Any failure that is neither cancellation nor a RightsException, such as an I/O
            // error, is reported as OUTPUT.
            throw RightsException(RightsFailure.OUTPUT)
        } finally {
            // Cleanup must run even when the caller was cancelled. The staging file is removed
            // whether the export succeeded or not.
            withContext(NonCancellable + Dispatchers.IO) {
                cleanupStaging(staging, succeeded, destination)
            }
        }
    }

    suspend fun deleteBaby(
        babyId: String,
        expectedIdentity: CloudIdentity? = null,
    ): BabyDeletionReceipt {
        val actor = captureActor(expectedIdentity)
        // The canonicalId form is used both in the query and when comparing the id the server
        // echoes back.
        val target = canonicalId(babyId)
        operation.withLock {
            // This is the last point where cancellation can stop the deletion. Inside
            // NonCancellable, the access check, the DELETE and the local cleanup run to the end
            // even if the caller is cancelled.
            currentCoroutineContext().ensureActive()
            checkActor(actor)
            return withContext(NonCancellable) {
                checkActor(actor)
                val role = access(actor, target)
                // Only the owner may delete a baby. A role of admin, member or "unknown" gets
                // FORBIDDEN.
                if (role != "owner") throw RightsException(RightsFailure.FORBIDDEN)
                // Prefer return=representation makes the server return the deleted rows, limited
                // to id. Exactly one row with a matching id is taken as proof that the delete
                // happened. Zero rows, for example, gives FORBIDDEN.
                val response = call(
                    actor,
                    HttpCall(
                        "DELETE",
                        "/rest/v1/babies?id=eq.$target&select=id",
                        headers = mapOf("Prefer" to "return=representation"),
                    ),
                )
                val rows = rows(response.body)
                if (rows.size != 1 || rows.single().text("id")?.equals(target, true) != true) {
                    throw RightsException(RightsFailure.FORBIDDEN)
                }
                // The server row is already gone at this point, so a failure in local cleanup is
                // reported through the receipt flag rather than thrown.
                val localCleanupCompleted = try {
                    lifecycle.onBabyDeleted(actor, target)
                    true
                } catch (error: Exception) {
                    false
                }
                BabyDeletionReceipt(localCleanupCompleted)
            }
        }
    }

    suspend fun requestAccountDeletion(
        clientVersion: String,
        preferredLocale: String = "zh-Hans",
        expectedIdentity: CloudIdentity? = null,
    ): AccountDeletionReceipt {
        val actor = captureActor(expectedIdentity)
        // This throws IllegalArgumentException, not RightsException, before the lock is taken. A
        // blank version fails, and so does a 33-character one.
        require(clientVersion.isNotBlank() && clientVersion.length <= 32)
        val metadata = buildJsonObject {
            put("source", "android_app")
            put("platform", "android")
            put("client_version", clientVersion)
            // Unsupported locales fall back to zh-Hans, so "fr" is sent as "zh-Hans".
            put("preferred_locale", preferredLocale.takeIf { it in setOf("zh-Hans", "zh-Hant", "en") } ?: "zh-Hans")
        }
        operation.withLock {
            currentCoroutineContext().ensureActive()
            checkActor(actor)
            return withContext(NonCancellable) {
                checkActor(actor)
                val response = call(
                    actor,
                    rpc(
                        "request_account_deletion",
                        buildJsonObject {
                            put("p_request_metadata", metadata)
                        },
                    ),
                )
                // The RPC must return exactly one row. Zero rows or several rows give
                // INVALID_RESPONSE.
                val row = rows(response.body).singleOrNull()
                    ?: throw RightsException(RightsFailure.INVALID_RESPONSE)
                val responseUserID = row.text("user_id")
                if (responseUserID?.equals(actor.userId, true) != true) {
                    throw RightsException(RightsFailure.INVALID_RESPONSE)
                }
                val ticket = decode { AccountDeletionTicket.decode(row).forAccount(actor.userId) }
                // A fresh request is accepted only if its ticket is in the REQUESTED or PROCESSING
                // state.
                if (ticket.status !in setOf(AccountDeletionStatus.REQUESTED, AccountDeletionStatus.PROCESSING)) {
                    throw RightsException(RightsFailure.INVALID_RESPONSE)
                }
                // The server has already accepted the request. For that reason, failures to
                // persist the ticket or to run onAccountDeletionAccepted are only reported as
                // flags in the receipt.
                val saved = try {
                    tickets.write(ticket)
                    true
                } catch (error: Exception) {
                    false
                }
                val finalWorkCancelled = try {
                    lifecycle.onAccountDeletionAccepted(actor)
                    true
                } catch (error: Exception) {
                    false
                }
                AccountDeletionReceipt(ticket, finalWorkCancelled, saved)
            }
        }
    }

    /**
     * Unlike the other actions, this read is not wrapped in NonCancellable, so cancellation can
     * interrupt it. It only refreshes the ticket currently saved for this actor.
     */
    suspend fun refreshAccountDeletion(
        ticketId: String,
        expectedIdentity: CloudIdentity? = null,
    ): AccountDeletionTicket {
        val actor = captureActor(expectedIdentity)
        val id = canonicalId(ticketId)
        operation.withLock {
            checkActor(actor)
            // The canonical id must equal the saved ticket's id, so refreshing some other ticket
            // id is FORBIDDEN.
            if (savedDeletionTicket(actor)?.id != id) {
                throw RightsException(RightsFailure.FORBIDDEN)
            }
            val response = call(
                actor,
                HttpCall(
                    "GET",
                    "/rest/v1/account_deletion_requests?id=eq.$id&user_id=eq.${
                        canonicalId(
                            actor.userId
                        )
                    }&select=id,user_id,status,requested_at,sla_due_at,completed_at,retry_count",
                ),
            )
            // A missing row means the request is not visible to this user, which gives FORBIDDEN
            // rather than INVALID_RESPONSE.
            val row = rows(response.body).singleOrNull()
                ?: throw RightsException(RightsFailure.FORBIDDEN)
            val responseUserID = row.text("user_id")
            if (responseUserID?.equals(actor.userId, true) != true) {
                throw RightsException(RightsFailure.INVALID_RESPONSE)
            }
            val refreshed = decode { AccountDeletionTicket.decode(row).forAccount(actor.userId) }
            if (refreshed.id != id) throw RightsException(RightsFailure.INVALID_RESPONSE)
            // Identity is rechecked just before the write, so another account's ticket is never
            // stored after a switch. Unlike requestAccountDeletion, a write failure here is not
            // caught.
            checkActor(actor)
            tickets.write(refreshed)
            return refreshed
        }
    }

    /**
     * Fetches one page of at most PAGE_SIZE events through the RPC. A null after asks for the
     * first page. When expectedFingerprint is set, the server can answer export_changed, which
     * call maps to CHANGED_DURING_EXPORT.
     */
    internal suspend fun page(
        actor: CloudIdentity,
        babyId: String,
        after: String?,
        expectedFingerprint: String?,
    ): Page {
        val body = buildJsonObject {
            put("p_baby_id", babyId)
            put("p_after_id", after?.let(::JsonPrimitive) ?: JsonNull)
            put("p_limit", PAGE_SIZE)
            put(
                "p_expected_fingerprint",
                expectedFingerprint?.let(::JsonPrimitive) ?: JsonNull,
            )
        }
        val reply = call(actor, rpc("export_android_baby_events_page_v1", body))
        // The failures from requireNotNull, require and the IllegalArgumentException throws all
        // become INVALID_RESPONSE in the outer catch. Codes such as CAPACITY pass through as they
        // are.
        val row = try {
            val json = Json.parseToJsonElement(reply.body).jsonObject
            val baby = json.getValue("baby").jsonObject
            val responseBabyId = baby.text("id")
            if (responseBabyId?.equals(babyId, true) != true) {
                throw RightsException(RightsFailure.INVALID_RESPONSE)
            }
            val fingerprint = requireNotNull(json.text("fingerprint"))
            // The fingerprint must be exactly 32 lowercase hex characters. An uppercase "A" fails.
            require(Regex("[a-f0-9]{32}").matches(fingerprint))
            val eventCount = json["event_count"]?.jsonPrimitive?.intOrNull
                ?: throw IllegalArgumentException()
            // A count of 50_001, or any negative count, gives CAPACITY.
            if (eventCount !in 0..MAX_EVENTS) throw RightsException(RightsFailure.CAPACITY)
            val events = json.getValue("events").jsonArray.map(JsonElement::jsonObject)
            require(events.size <= PAGE_SIZE)
            Page(
                baby = baby,
                events = events,
                fingerprint = fingerprint,
                eventCount = eventCount,
                nextAfterId = json.text("next_after_id")?.let(::canonicalId),
                hasMore = json["has_more"]?.jsonPrimitive?.booleanOrNull
                    ?: throw IllegalArgumentException(),
            )
        } catch (error: RightsException) {
            throw error
        } catch (error: Exception) {
            throw RightsException(RightsFailure.INVALID_RESPONSE)
        }
        return row
    }

    /**
     * Access is checked both before and after the first page is fetched again. If the fingerprint
     * or the event count differs from the values already exported, the result is
     * CHANGED_DURING_EXPORT. Access revoked in between gives FORBIDDEN.
     */
    internal suspend fun validateFingerprint(
        actor: CloudIdentity,
        babyId: String,
        fingerprint: String,
        eventCount: Int,
    ) {
        assertExportAccess(actor, babyId)
        val current = page(actor, babyId, null, fingerprint)
        if (current.fingerprint != fingerprint || current.eventCount != eventCount) {
            throw RightsException(RightsFailure.CHANGED_DURING_EXPORT)
        }
        assertExportAccess(actor, babyId)
    }

    internal suspend fun assertExportAccess(actor: CloudIdentity, babyId: String) {
        val role = access(actor, babyId)
        // Any other role gives FORBIDDEN, including the "unknown" that access returns when the
        // role field is missing.
        if (role !in setOf("owner", "admin", "member")) {
            throw RightsException(RightsFailure.FORBIDDEN)
        }
    }

    /**
     * Returns "owner" when the baby row's user_id matches the actor. Otherwise it returns the
     * membership row's role. Ids are compared case-insensitively, and a missing baby row or
     * membership row gives FORBIDDEN.
     */
    private suspend fun access(actor: CloudIdentity, babyId: String): String {
        val babyResponse = call(actor, HttpCall("GET", "/rest/v1/babies?id=eq.$babyId&select=id,user_id"))
        val baby = rows(babyResponse.body).singleOrNull()
            ?: throw RightsException(RightsFailure.FORBIDDEN)
        val responseBabyId = baby.text("id")
        if (responseBabyId?.equals(babyId, true) != true) {
            throw RightsException(RightsFailure.INVALID_RESPONSE)
        }
        val ownerID = baby.text("user_id")
        if (ownerID?.equals(actor.userId, true) == true) return "owner"

        val memberResponse = call(
            actor,
            HttpCall(
                "GET",
                "/rest/v1/baby_members?baby_id=eq.$babyId&user_id=eq.${
                    canonicalId(
                        actor.userId
                    )
                }&select=baby_id,user_id,role",
            ),
        )
        val member = rows(memberResponse.body).singleOrNull()
            ?: throw RightsException(RightsFailure.FORBIDDEN)
        val memberBabyId = member.text("baby_id")
        val memberUserId = member.text("user_id")
        if (memberBabyId?.equals(babyId, true) != true || memberUserId?.equals(actor.userId, true) != true) {
            throw RightsException(RightsFailure.INVALID_RESPONSE)
        }
        return member.text("role") ?: "unknown"
    }

    /**
     * A null expectedIdentity accepts whoever is signed in. A non-null value must equal the
     * current identity, or the call fails with SCOPE_CHANGED.
     */
    private fun captureActor(expectedIdentity: CloudIdentity?): CloudIdentity {
        val actor = gateway.identity() ?: throw RightsException(RightsFailure.AUTH_REQUIRED)
        if (expectedIdentity != null && expectedIdentity != actor) {
            throw RightsException(RightsFailure.SCOPE_CHANGED)
        }
        return actor
    }

    internal fun checkActor(actor: CloudIdentity) {
        if (gateway.identity() != actor) throw RightsException(RightsFailure.SCOPE_CHANGED)
    }

    /**
     * The actor and cancellation are checked on both sides of the request, so a reply that arrives
     * after a switch or cancel is never returned.
     */
    internal suspend fun call(actor: CloudIdentity, call: HttpCall): HttpReply {
        checkActor(actor)
        currentCoroutineContext().ensureActive()
        val response = gateway.call(call, actor)
        checkActor(actor)
        currentCoroutineContext().ensureActive()
        if (response.status in 200..299) return response
        // If the body is not a JSON object with a message field, message is null and only the
        // status decides the failure.
        val message = runCatching {
            Json.parseToJsonElement(response.body).jsonObject.text("message")
        }.getOrNull()
        // Message checks come first. A 404 whose message is export_too_large maps to CAPACITY. A
        // 500 with no message maps to NETWORK.
        throw RightsException(
            when {
                message == "export_changed" -> RightsFailure.CHANGED_DURING_EXPORT
                message == "export_too_large" -> RightsFailure.CAPACITY
                response.status == 401 -> RightsFailure.AUTH_REQUIRED
                response.status == 403 -> RightsFailure.FORBIDDEN
                response.status == 404 -> RightsFailure.UNAVAILABLE
                else -> RightsFailure.NETWORK
            },
        )
    }

    /**
     * The body must be a JSON array of objects. Anything else becomes INVALID_RESPONSE.
     */
    private fun rows(body: String): List<JsonObject> = decode {
        Json.parseToJsonElement(body).jsonArray.map(JsonElement::jsonObject)
    }

    /**
     * Parse errors are turned into INVALID_RESPONSE, while RightsException codes raised inside the
     * block keep their own code.
     */
    private inline fun <T> decode(block: () -> T): T =
        try {
            block()
        } catch (error: RightsException) {
            throw error
        } catch (error: Exception) {
            throw RightsException(RightsFailure.INVALID_RESPONSE)
        }

    /**
     * Posts the JSON text of body to the named function under /rest/v1/rpc/.
     */
    internal fun rpc(name: String, body: JsonObject): HttpCall =
        HttpCall("POST", "/rest/v1/rpc/$name", body = body.toString())

    /**
     * One parsed export page: the baby object, its events, the server fingerprint, the total event
     * count, and the cursor and flag for the next page.
     */
    internal data class Page(
        val baby: JsonObject,
        val events: List<JsonObject>,
        val fingerprint: String,
        val eventCount: Int,
        val nextAfterId: String?,
        val hasMore: Boolean,
    )

    companion object {
        // Sent as p_limit and also enforced on the size of each returned events array.
        private const val PAGE_SIZE = 100
        const val MAX_EVENTS = 50_000
        // Equal to 256 MiB, which is 268,435,456 bytes.
        const val MAX_BYTES = 256L * 1024L * 1024L
    }
}
