/*
 * Fetches the family entitlement with an authenticated GET and retries once with force-refreshed
 * credentials when the first reply is 401. Each request is bracketed by auth.assertCurrent checks
 * against the generation and user captured before the first call. Non-2xx replies become NETWORK
 * failures, and bodies without a decodable "entitlement" object become INVALID_RESPONSE.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.SessionCredentials
import com.briteto.babylog.cloud.network.CloudConfig
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.network.HttpTransport

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal class StoreKitEntitlementReader(
    private val auth: AuthRepository,
    private val apiConfig: CloudConfig,
    private val transport: HttpTransport,
) : EntitlementReader {
    override suspend fun read(): FamilyEntitlement {
        apiConfig.url("/api/storekit/entitlement")
        var credentials = auth.freshCredentials()
        // These are captured once, so the retry is checked against the original session values and
        // not those of the refreshed credentials.
        val generation = credentials.generation
        val userId = credentials.userId
        var reply = readRequest(generation, userId, credentials)
        if (reply.status == 401) {
            credentials = auth.freshCredentials(forceRefresh = true)
            reply = readRequest(generation, userId, credentials)
        }
        if (reply.status !in 200..299) throw FamilyException(FamilyFailure.NETWORK)
        return try {
            FamilyEntitlement.decode(Json.parseToJsonElement(reply.body).jsonObject.getValue("entitlement").jsonObject)
        } catch (exception: Exception) {
            // This is rethrown first so that coroutine cancellation is not reported as
            // INVALID_RESPONSE.
            if (exception is CancellationException) throw exception
            if (exception is FamilyException || exception is AuthException) throw exception
            throw FamilyException(FamilyFailure.INVALID_RESPONSE)
        }
    }

    private suspend fun readRequest(generation: Long, userId: String, credentials: SessionCredentials): HttpReply {
        auth.assertCurrent(generation, userId)
        val reply = transport.execute(HttpCall("GET", "/api/storekit/entitlement", mapOf("Authorization" to "Bearer ${credentials.accessToken}")))
        auth.assertCurrent(generation, userId)
        return reply
    }
}
