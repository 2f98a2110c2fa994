// Stand-in for the cloud backend's sign-in service (/auth/v1): phone sign-up with an SMS code (printed on
// the console instead of sent), code verification, the password and refresh-token grants, the user
// endpoint and logout. Tokens are opaque random strings; the data routes accept a token until it expires
// or its session ends.
package com.briteto.babylog.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubAuth(private val accessTtlSeconds: Long) {
    class Session(val userId: String, val accessToken: String, val refreshToken: String, val expiresAt: Long)

    private class User(val id: String, val phone: String) {
        var passwordHash: String? = null
        var confirmed = false
    }

    private class Grant(val sessionId: String, val userId: String, val expiresAt: Long)

    private val users = mutableMapOf<String, User>()
    private val accessTokens = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, Grant>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val lastSms = mutableMapOf<String, Long>()
    private val random = SecureRandom()

    @Synchronized
    fun handle(request: Request): Reply {
        val body = request.json() as? JsonObject ?: JsonObject(emptyMap())
        val grantType = request.query.orEmpty().split('&').firstOrNull { it.startsWith("grant_type=") }?.substringAfter('=')
        return when (request.method + " " + request.path.removePrefix("/auth/v1")) {
            "POST /signup" -> {
                val phone = phone(body.str("phone"))
                val password = body.str("password")?.takeIf(String::isNotEmpty)
                    ?: throw authError(422, "validation_failed", "Signup requires a valid password")
                val user = users[phone]
                if (user?.confirmed == true) throw authError(422, "user_already_exists", "User already registered")
                sendCode(phone)
                (user ?: User(UUID.randomUUID().toString(), phone).also { users[phone] = it }).passwordHash = hash(password)
                Reply.json(userJson(users.getValue(phone)))
            }
            "POST /verify" -> {
                val phone = phone(body.str("phone"))
                val code = codes[phone]
                // Only type sms passes in this stub, while the hosted service also verifies other
                // phone types such as phone_change; those get 403 here.
                if (body.str("type") != "sms" || code == null || code.first != body.str("token") || code.second <= now()) {
                    throw authError(403, "otp_expired", "Token has expired or is invalid")
                }
                codes.remove(phone)
                sessionJson(signIn(phone))
            }
            "POST /token" -> when (grantType) {
                "password" -> {
                    val user = users[body.str("phone")]
                    if (user?.passwordHash == null || user.passwordHash != hash(body.str("password").orEmpty())) {
                        throw authError(400, "invalid_credentials", "Invalid login credentials")
                    }
                    if (!user.confirmed) throw authError(400, "phone_not_confirmed", "Phone not confirmed")
                    sessionJson(signIn(user.phone))
                }
                "refresh_token" -> {
                    // A refresh token is used once; the new pair continues the same session.
                    val grant = refreshTokens.remove(body.str("refresh_token"))
                        ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    sessionJson(issue(grant.userId, grant.sessionId, accessTtlSeconds))
                }
                else -> throw authError(400, "unsupported_grant_type", "Unsupported grant type")
            }
            "GET /user" -> {
                val id = user(request)
                Reply.json(userJson(users.values.first { it.id == id }))
            }
            "POST /logout" -> {
                val token = request.bearer()
                val grant = accessTokens[token]?.takeIf { it.expiresAt > now() } ?: throw unauthorized(token)
                val ended: (Grant) -> Boolean = when (request.query.orEmpty().substringAfter("scope=", "local")) {
                    "global" -> { g -> g.userId == grant.userId }
                    "others" -> { g -> g.userId == grant.userId && g.sessionId != grant.sessionId }
                    else -> { g -> g.sessionId == grant.sessionId }
                }
                accessTokens.values.removeAll(ended)
                refreshTokens.values.removeAll(ended)
                Reply(204)
            }
            else -> throw authError(404, "not_found", "Not found")
        }
    }

    /** The user id of the request's bearer token; 401 for a missing, unknown or expired token. */
    @Synchronized
    fun user(request: Request): String {
        val token = request.bearer()
        return accessTokens[token]?.takeIf { it.expiresAt > now() }?.userId ?: throw unauthorized(token)
    }

    /**
     * Signs the phone's user in, creating a confirmed user for a new phone, and starts a session
     * whose access token lasts [accessTtl] seconds (0: already expired, so the first call gets 401).
     */
    @Synchronized
    fun signIn(phone: String, accessTtl: Long = accessTtlSeconds): Session {
        val user = users.getOrPut(phone(phone)) { User(UUID.randomUUID().toString(), phone) }
        user.confirmed = true
        return issue(user.id, UUID.randomUUID().toString(), accessTtl)
    }

    private fun issue(userId: String, sessionId: String, ttl: Long): Session {
        val access = token()
        val refresh = token()
        val expiresAt = now() + ttl
        accessTokens[access] = Grant(sessionId, userId, expiresAt)
        refreshTokens[refresh] = Grant(sessionId, userId, Long.MAX_VALUE)
        return Session(userId, access, refresh, expiresAt)
    }

    private fun sendCode(phone: String) {
        val wait = (lastSms[phone] ?: Long.MIN_VALUE / 2) + 60 - now()
        if (wait > 0) {
            throw authError(429, "over_sms_send_rate_limit", "For security purposes, you can only request this after $wait seconds.")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = code to now() + 600
        lastSms[phone] = now()
        println("[stubs] SMS code for $phone: $code")
    }

    private fun sessionJson(session: Session) = Reply.json(buildJsonObject {
        put("access_token", session.accessToken)
        put("token_type", "bearer")
        put("expires_in", session.expiresAt - now())
        put("expires_at", session.expiresAt)
        put("refresh_token", session.refreshToken)
        put("user", userJson(users.values.first { it.id == session.userId }))
    })

    /**
     * The user object carries only id and phone here, while the hosted service also returns fields
     * such as role, aud and the confirmation times.
     */
    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("phone", user.phone)
    }

    private fun phone(value: String?): String =
        value?.takeIf { it.matches(Regex("\\+[1-9][0-9]{6,14}")) }
            ?: throw authError(400, "validation_failed", "Invalid phone number format (E.164 required)")

    private fun unauthorized(token: String?): HttpError =
        if (token != null && accessTokens.containsKey(token)) HttpError.pg(401, "PGRST303", "JWT expired")
        else HttpError.pg(401, "PGRST301", "No suitable key or wrong key type")

    private fun authError(status: Int, code: String, message: String) = HttpError(status, buildJsonObject {
        put("code", status)
        put("error_code", code)
        put("msg", message)
    })

    private fun hash(password: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()))

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun now() = Instant.now().epochSecond
}
