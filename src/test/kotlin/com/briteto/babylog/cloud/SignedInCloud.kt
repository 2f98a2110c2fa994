package com.briteto.babylog.cloud

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.stubs.StubServer
import com.briteto.babylog.stubs.str
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.RuntimeEnvironment

/**
 * The cloud parts joined as the app joins them (AuthCloudGateway over AuthRepository, RoomCloudCache
 * over the app's database), with the app's cloud setting pointed at the stand-in backend. Phone
 * sign-in can't run while its patterns are blank, and the app's own store refuses the blank
 * environment id, so the session is one the server issued, held in an encrypted store of the app's
 * kind. Robolectric's HttpURLConnection refuses PATCH, so calls go through Ktor's CIO engine, as in
 * CloudRepositoryTest.
 */
class SignedInCloud : AutoCloseable {
    val server = StubServer()
    val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        app.cloudConfig
    }
    private val transport = KtorHttpTransport(config, CIO.create())
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    internal val auth = AuthRepository(config, transport, store)
    internal val gateway = AuthCloudGateway(auth)
    val scope = CoroutineScope(SupervisorJob())
    val repository = CloudRepository(gateway, RoomCloudCache(app.database), config.environmentId, app.nursingTimerStore, app.privacyConsent, scope)
    val userId: String = runBlocking {
        val session = server.auth.signIn("+8613800000000")
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
        auth.restore()
        session.userId
    }

    /** A baby this user owns, selected in the repository. */
    fun seedBaby(birthDate: String = "2024-01-01", gender: String = "female", extra: JsonObject = JsonObject(emptyMap())): String {
        val id = UUID.randomUUID().toString()
        synchronized(server.store) {
            server.store.insert("babies", JsonObject(buildJsonObject {
                put("id", id)
                put("user_id", userId)
                put("name", "小米")
                put("birth_date", birthDate)
                put("gender", gender)
                put("created_at", Instant.now().toString())
                put("updated_at", Instant.now().toString())
            } + extra))
        }
        runBlocking { repository.loadBabies() }
        check(repository.state.value.selectedBabyId == id)
        return id
    }

    fun rows(table: String): List<JsonObject> = synchronized(server.store) { server.store.rows(table).toList() }

    fun row(table: String, id: String): JsonObject? = rows(table).firstOrNull { it.str("id") == id }

    /** Waits for work the parts run on their own coroutines. */
    fun <T : Any> await(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        scope.cancel()
        transport.close()
        server.close()
    }
}
