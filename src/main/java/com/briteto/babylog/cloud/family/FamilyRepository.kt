/*
 * Runs family and baby-profile operations against REST endpoints under /rest/v1 and rpc functions,
 * on behalf of the signed-in user. Each public method runs inside session, which pins the actor's
 * user id and auth generation. Each HTTP request goes through rows or call, which check that the
 * pinned session is still current around the request and map error replies to FamilyFailure codes.
 * Before changing anything, permission checks reload the member list and confirm the baby's owner
 * through roleFor. Rows in a reply are checked against the requested baby or user, and malformed
 * bodies become INVALID_RESPONSE.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.auth.AuthException
import java.util.concurrent.CancellationException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs a decoding step: cancellation, family and auth exceptions pass through unchanged, and any
 * other exception becomes INVALID_RESPONSE.
 */
private fun <T> decode(action: () -> T): T = try {
    action()
} catch (error: CancellationException) {
    throw error
} catch (error: FamilyException) {
    throw error
} catch (error: AuthException) {
    throw error
} catch (error: Exception) {
    throw FamilyException(FamilyFailure.INVALID_RESPONSE)
}

/**
 * Without an entitlementReader, entitlement is reported as unknown.
 */
internal class FamilyRepository(
    private val auth: AuthRepository,
    private val entitlementReader: EntitlementReader? = null,
) {
    /**
     * Confirms the baby's owner with the server and resolves the actor's role from a freshly
     * loaded member list.
     */
    suspend fun currentRole(baby: CloudBaby): FamilyRole = session { actor ->
        roleFor(actor, baby, members(actor, baby.id))
    }

    suspend fun load(baby: CloudBaby): FamilySnapshot = session { actor ->
        val loadedMembers = members(actor, baby.id)
        val role = roleFor(actor, baby, loadedMembers)
        // Only owners and admins fetch the active invite; every other role gets an empty list.
        val invites = if (role.canManageFamily) {
            rows(actor, rpc("get_active_baby_invite", babyParams(baby.id))).map(FamilyInvite::decode)
        } else emptyList()
        // At most one invite is accepted, and it must belong to this baby; otherwise require
        // throws IllegalArgumentException.
        require(invites.size <= 1 && invites.all { it.babyId == baby.id })
        auth.assertCurrent(actor.generation, actor.userId)
        // readEntitlement opens its own nested session, so credentials are refreshed and compared
        // once more.
        val entitlement = readEntitlement()
        FamilySnapshot(
            babyId = baby.id,
            actorId = actor.userId,
            role = role,
            members = loadedMembers,
            invite = invites.singleOrNull(),
            entitlement = entitlement,
        )
    }

    suspend fun readEntitlement(): FamilyEntitlement = session {
        try {
            entitlementReader?.read() ?: FamilyEntitlement.unknown
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthException) {
            throw error
        } catch (_: Exception) {
            FamilyEntitlement.unknown
        }
    }

    /**
     * The id defaults to a random UUID. The server must return exactly one baby with that
     * canonical id and with the actor as owner, or the result is INVALID_RESPONSE.
     */
    suspend fun createBaby(
        draft: BabyProfileDraft,
        id: String = UUID.randomUUID().toString(),
    ): CloudBaby = session { actor ->
        try {
            draft.validate()
            // Growth details are not accepted at creation; a draft that carries them is reported
            // as INVALID_INPUT.
            require(draft.growthDetails == null)
        } catch (_: IllegalArgumentException) {
            throw FamilyException(FamilyFailure.INVALID_INPUT)
        }
        val zone = draft.dateZoneId?.let(ZoneId::of) ?: ZoneId.systemDefault()
        val params = buildJsonObject {
            put("p_id", canonicalId(id))
            put("p_name", draft.name.trim())
            // The birth date is sent as the instant of local midnight in the chosen zone; for
            // example, midnight at UTC+8 becomes 16:00Z of the previous day.
            put("p_birth_date", draft.birthDate.atStartOfDay(zone).toInstant().toString())
            put("p_gender", draft.gender)
            put("p_owner_relationship", draft.ownerRelationship.trim())
        }
        rows(actor, rpc("create_android_baby_v1", params)).map(CloudBaby::decode).singleOrNull()
            ?.also {
                if (it.id != canonicalId(id) || it.ownerId != actor.userId
                ) throw FamilyException(FamilyFailure.INVALID_RESPONSE)
            }
            ?: throw FamilyException(FamilyFailure.INVALID_RESPONSE)
    }

    /**
     * Validates the draft, checks rights from fresh server data, and sends only the changed
     * fields. When the stored updated_at is present the update is conditional on it, and the
     * returned row must match what was sent.
     */
    suspend fun editBaby(
        baby: CloudBaby,
        draft: BabyProfileDraft,
    ): CloudBaby = session { actor ->
        try {
            draft.validate(text(baby.raw, "gender"))
        } catch (_: IllegalArgumentException) {
            throw FamilyException(FamilyFailure.INVALID_INPUT)
        }
        val loadedMembers = members(actor, baby.id)
        val role = roleFor(actor, baby, loadedMembers)
        allowed(role.canEditProfile)
        val zone = draft.dateZoneId?.let(ZoneId::of) ?: ZoneId.systemDefault()
        val selected = BabyProfileDraft.from(baby, zone)
        // Owner rights are checked here so a non-owner gets FORBIDDEN; babyProfilePatch would
        // reject the same change, but that rejection would surface as INVALID_INPUT.
        if (draft.ownerRelationship != selected.ownerRelationship) {
            allowed(role == FamilyRole.OWNER)
        }
        val patch = try {
            babyProfilePatch(baby, draft, role == FamilyRole.OWNER, zone)
        } catch (_: IllegalArgumentException) {
            throw FamilyException(FamilyFailure.INVALID_INPUT)
        }
        // When nothing changed, no request is sent and the given baby is returned as is.
        if (patch.isEmpty()) return@session baby
        // The stored updated_at, when present, guards the patch as a compare-and-set precondition.
        val expectedUpdatedAt = text(baby.raw, "updated_at")?.also {
            try {
                // The parse only validates the stored timestamp, so a malformed value fails as
                // INVALID_RESPONSE before any write.
                parseCloudInstant(it)
            } catch (error: CancellationException) {
                throw error
            } catch (error: FamilyException) {
                throw error
            } catch (error: AuthException) {
                throw error
            } catch (_: Exception) {
                throw FamilyException(FamilyFailure.INVALID_RESPONSE)
            }
        }
        val mutationPatch = expectedUpdatedAt?.let {
            // The new updated_at is the later of now and one microsecond past the stored value,
            // both truncated to microseconds, so it is strictly later even when the device clock
            // lags. For example, a stored value ending in .000005Z with a clock behind it gives
            // .000006Z.
            val now = Instant.now().truncatedTo(ChronoUnit.MICROS)
            val advanced = parseCloudInstant(it).plusNanos(1_000).truncatedTo(ChronoUnit.MICROS)
            JsonObject(patch + ("updated_at" to JsonPrimitive(maxOf(now, advanced).toString())))
        } ?: patch
        // With a stored updated_at, the filter also matches that value, URL-encoded so characters
        // such as + in an offset survive the query. A row changed meanwhile then matches nothing.
        val requestPath = if (expectedUpdatedAt == null) {
            "/rest/v1/babies?id=eq.${canonicalId(baby.id)}&select=*"
        } else {
            "/rest/v1/babies?id=eq.${canonicalId(baby.id)}" +
                "&updated_at=eq.${URLEncoder.encode(expectedUpdatedAt, "UTF-8")}&select=*"
        }
        val request = HttpCall(
            "PATCH",
            requestPath,
            mapOf("Prefer" to "return=representation"),
            mutationPatch.toString(),
        )
        // An empty reply means the filter matched no row: that is CONFLICT when updated_at was
        // part of the filter, otherwise FORBIDDEN.
        val response = rows(actor, request).map(CloudBaby::decode).singleOrNull()
            ?: throw FamilyException(
                if (expectedUpdatedAt == null) FamilyFailure.FORBIDDEN else FamilyFailure.CONFLICT,
            )
        // Each field of the patch, not counting the added updated_at, must read back as sent.
        // Non-null birth_date and due_date are compared as parsed instants, so different text for
        // the same moment still matches.
        val selectedMatches = response.id == baby.id && patch.all { (field, expected) ->
            if (field in setOf("birth_date", "due_date") && expected != JsonNull) {
                val actual = text(response.raw, field)
                actual != null && runCatching {
                    parseCloudInstant(actual) == parseCloudInstant(expected.jsonPrimitive.content)
                }.getOrDefault(false)
            } else {
                (response.raw[field] ?: JsonNull) == expected
            }
        }
        // The returned row is also rebuilt in the same zone, and its birth date must equal the
        // draft's date.
        if (!selectedMatches || draft.birthDate != BabyProfileDraft.from(response, zone).birthDate) {
            throw FamilyException(FamilyFailure.INVALID_RESPONSE)
        }
        response
    }

    /**
     * Only owners and admins may invite, and only caregiver or viewer invites are possible. A baby
     * that already has any member row gets LIMIT, which is the same rule as
     * FamilySnapshot.canInvite.
     */
    suspend fun createInvite(baby: CloudBaby, target: FamilyRole): FamilyInvite = session { actor ->
        val loadedMembers = members(actor, baby.id)
        allowed(roleFor(actor, baby, loadedMembers).canManageFamily)
        allowed(target == FamilyRole.CAREGIVER || target == FamilyRole.VIEWER)
        if (loadedMembers.isNotEmpty()) throw FamilyException(FamilyFailure.LIMIT)
        val params = buildJsonObject {
            put("p_baby_id", baby.id)
            put("p_role", target.wire)
        }
        // The returned invite must be for this baby and carry the requested role.
        rows(actor, rpc("create_baby_invite_v2", params)).map(FamilyInvite::decode).singleOrNull()
            ?.also { if (it.babyId != baby.id || it.role != target) throw FamilyException(FamilyFailure.INVALID_RESPONSE) }
            ?: throw FamilyException(FamilyFailure.INVALID_RESPONSE)
    }

    suspend fun join(code: String, babyName: String, relationship: String): CloudBaby = session { actor ->
        try {
            require(code.isNotBlank() && code.length <= 256)
            require(babyName.isNotBlank() && babyName.length <= 1024)
            shortText(relationship)
        } catch (_: IllegalArgumentException) {
            throw FamilyException(FamilyFailure.INVALID_INPUT)
        }
        val params = buildJsonObject {
            // Length checks run on the raw input, but the code is sent trimmed and upper-cased, so
            // " ab12 " is sent as "AB12".
            put("p_invite_code", code.trim().uppercase())
            put("p_baby_name", babyName.trim())
            put("p_relationship", relationship.trim())
        }
        // An empty result is reported as INVITE_INVALID rather than INVALID_RESPONSE.
        rows(actor, rpc("join_baby_with_invite", params)).map(CloudBaby::decode).singleOrNull()
            ?: throw FamilyException(FamilyFailure.INVITE_INVALID)
    }

    /**
     * Requires the owner or admin role before calling the revoke rpc; the reply body is not
     * inspected.
     */
    suspend fun revokeInvite(baby: CloudBaby, inviteId: String) = session { actor ->
        allowed(roleFor(actor, baby, members(actor, baby.id)).canManageFamily)
        val params = buildJsonObject { put("p_invite_id", canonicalId(inviteId)) }
        call(actor, rpc("revoke_baby_invite", params))
        Unit
    }

    /**
     * The member must still be in the freshly loaded list, must not be the actor, and must be
     * manageable by the actor's role. The new role can only be caregiver or viewer.
     */
    suspend fun changeRole(baby: CloudBaby, member: FamilyMember, target: FamilyRole) = session { actor ->
        val loadedMembers = members(actor, baby.id)
        val current = loadedMembers.singleOrNull { it.userId == member.userId }
            ?: throw FamilyException(FamilyFailure.FORBIDDEN)
        allowed(member.babyId == baby.id &&
            actor.userId != member.userId &&
            roleFor(actor, baby, loadedMembers).canManage(current.role))
        allowed(target == FamilyRole.CAREGIVER || target == FamilyRole.VIEWER)
        val params = buildJsonObject {
            put("p_baby_id", baby.id)
            put("p_user_id", member.userId)
            put("p_role", target.wire)
        }
        call(actor, rpc("update_baby_member_role", params))
        Unit
    }

    /**
     * Checks only the length limit and that the member belongs to this baby before calling the
     * rpc.
     */
    suspend fun updateRelationship(baby: CloudBaby, member: FamilyMember, relationship: String) = session { actor ->
        try {
            shortText(relationship)
        } catch (_: IllegalArgumentException) {
            throw FamilyException(FamilyFailure.INVALID_INPUT)
        }
        allowed(member.babyId == baby.id)
        val params = buildJsonObject {
            put("p_baby_id", baby.id)
            put("p_user_id", member.userId)
            put("p_relationship", relationship.trim())
        }
        call(actor, rpc("update_baby_member_relationship", params))
        Unit
    }

    /**
     * Uses the same checks as changeRole, then deletes the member's row and expects it back.
     */
    suspend fun removeMember(baby: CloudBaby, member: FamilyMember) = session { actor ->
        val loadedMembers = members(actor, baby.id)
        val current = loadedMembers.singleOrNull { it.userId == member.userId }
            ?: throw FamilyException(FamilyFailure.FORBIDDEN)
        allowed(member.babyId == baby.id &&
            member.userId != actor.userId &&
            roleFor(actor, baby, loadedMembers).canManage(current.role))
        remove(actor, baby.id, member.userId)
    }

    /**
     * The owner cannot leave; anyone else deletes their own membership row.
     */
    suspend fun leave(baby: CloudBaby) = session { actor ->
        allowed(baby.ownerId != actor.userId)
        remove(actor, baby.id, actor.userId)
    }

    /**
     * The DELETE must return exactly one row whose baby_id and user_id match, ignoring case. Zero
     * rows or a mismatch is FORBIDDEN.
     */
    private suspend fun remove(actor: AuthState.SignedIn, babyId: String, userId: String) {
        val request = HttpCall(
            "DELETE",
            "/rest/v1/baby_members?baby_id=eq.${canonicalId(babyId)}" +
                "&user_id=eq.${canonicalId(userId)}&select=baby_id,user_id",
            mapOf("Prefer" to "return=representation"),
        )
        val row = rows(actor, request).singleOrNull()
        if (row == null || text(row, "baby_id")?.equals(babyId, true) != true ||
            text(row, "user_id")?.equals(userId, true) != true
        ) throw FamilyException(FamilyFailure.FORBIDDEN)
    }

    /**
     * Rows are ordered by joined_at, oldest first; a row for any other baby id is
     * INVALID_RESPONSE.
     */
    private suspend fun members(actor: AuthState.SignedIn, babyId: String): List<FamilyMember> {
        val elements = rows(actor, HttpCall("GET", "/rest/v1/baby_members?baby_id=eq.${canonicalId(babyId)}&order=joined_at.asc"))
        return elements.map(FamilyMember::decode).onEach {
            if (it.babyId != babyId) throw FamilyException(FamilyFailure.INVALID_RESPONSE)
        }
    }

    /**
     * Reloads the baby's owner and requires exactly one row whose user_id matches the cached
     * ownerId, otherwise FORBIDDEN. The owner gets OWNER; anyone else gets the role of their own
     * member row, and with no row the result is UNKNOWN.
     */
    private suspend fun roleFor(actor: AuthState.SignedIn, baby: CloudBaby, loadedMembers: List<FamilyMember>): FamilyRole {
        val owner = rows(actor, HttpCall("GET", "/rest/v1/babies?id=eq.${canonicalId(baby.id)}&select=id,user_id"))
        allowed(owner.size == 1 && text(owner[0], "user_id")?.equals(baby.ownerId, true) == true)
        if (baby.ownerId == actor.userId) return FamilyRole.OWNER
        return loadedMembers.singleOrNull {
            it.userId == actor.userId
        }?.role ?: FamilyRole.UNKNOWN
    }

    /**
     * The request is wrapped in assertCurrent checks against the pinned generation and user, both
     * before and after it runs.
     */
    private suspend fun call(actor: AuthState.SignedIn, request: HttpCall): HttpReply {
        auth.assertCurrent(actor.generation, actor.userId)
        val response = auth.protectedCall(request, actor.generation, actor.userId)
        auth.assertCurrent(actor.generation, actor.userId)
        if (response.status !in 200..299) {
            // The message field of the error body is searched for known codes; a body that cannot
            // be parsed gives an empty code, so only the status decides.
            val code = runCatching {
                text(Json.parseToJsonElement(response.body).jsonObject, "message")
            }.getOrNull().orEmpty()
            // Message codes are tested before status. For example, a 403 whose message contains
            // "invite" is INVITE_INVALID, and a 400 with no known code is INVALID_INPUT.
            throw FamilyException(
                when {
                    "baby_limit_reached" in code || "plus_required" in code -> FamilyFailure.LIMIT
                    "invite" in code || code == "baby_name_mismatch" -> FamilyFailure.INVITE_INVALID
                    response.status == 403 || "not_authorized" in code -> FamilyFailure.FORBIDDEN
                    response.status == 404 -> FamilyFailure.UNAVAILABLE
                    response.status >= 500 || response.status == 429 -> FamilyFailure.NETWORK
                    else -> FamilyFailure.INVALID_INPUT
                },
            )
        }
        return response
    }

    /**
     * The body must be a JSON array of objects. Any other shape is INVALID_RESPONSE, while
     * cancellation, family and auth errors pass through unchanged.
     */
    private suspend fun rows(actor: AuthState.SignedIn, request: HttpCall): List<JsonObject> =
        try {
            Json.parseToJsonElement(call(actor, request).body).jsonArray.map(JsonElement::jsonObject)
        } catch (error: CancellationException) {
            throw error
        } catch (error: FamilyException) {
            throw error
        } catch (error: AuthException) {
            throw error
        } catch (_: Exception) {
            throw FamilyException(FamilyFailure.INVALID_RESPONSE)
        }

    /**
     * Requires a signed-in state, then refreshes credentials and rejects them if the generation or
     * user changed meanwhile. The action runs with an actor built from the fresh credentials, and
     * the session is checked again before the result is returned.
     */
    private suspend fun <T> session(action: suspend (AuthState.SignedIn) -> T): T {
        val signedIn = auth.state.value as? AuthState.SignedIn
            ?: throw AuthException(AuthFailure.SIGN_IN_REQUIRED)
        val credentials = auth.freshCredentials()
        if (credentials.generation != signedIn.generation ||
            credentials.userId != signedIn.userId
        ) throw AuthException(AuthFailure.SESSION_CHANGED)
        val actor = AuthState.SignedIn(credentials.userId, credentials.generation)
        val result = action(actor)
        auth.assertCurrent(actor.generation, actor.userId)
        return result
    }

    private fun rpc(function: String, payload: JsonObject) =
        HttpCall("POST", "/rest/v1/rpc/$function", body = payload.toString())

    private fun babyParams(babyId: String) = buildJsonObject { put("p_baby_id", canonicalId(babyId)) }

    private fun allowed(condition: Boolean) {
        if (!condition) throw FamilyException(FamilyFailure.FORBIDDEN)
    }

    private fun shortText(value: String) {
        // The limit counts code points, so an emoji made of a surrogate pair counts as one of the
        // 24, not two.
        require(value.codePointCount(0, value.length) <= 24)
    }

    /**
     * Turns an IllegalArgumentException from the action into INVALID_INPUT.
     */
    private fun validate(action: () -> Unit) {
        try {
            action()
        } catch (_: IllegalArgumentException) {
            throw FamilyException(FamilyFailure.INVALID_INPUT)
        }
    }
}
