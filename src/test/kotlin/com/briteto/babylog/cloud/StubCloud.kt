package com.briteto.babylog.cloud

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.network.CloudConfig
import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.stubs.StubServer
import io.ktor.client.engine.cio.CIO
import java.io.File
import javax.crypto.spec.SecretKeySpec
import org.robolectric.RuntimeEnvironment

/**
 * The stand-in backend and the app's transport pointed at it. Phone sign-in can't run while its
 * patterns are blank, and the app's own credential store refuses the blank environment id, so each
 * account starts from a session that the server issued, held by an encrypted store of the app's kind.
 * The JVM's HttpURLConnection, which the Android engine uses under Robolectric, refuses PATCH, so
 * the transport takes the CIO engine.
 */
internal class StubCloud : AutoCloseable {
    val server = StubServer()
    val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    val config = CloudConfig.localDebug(server.baseUrl, "local-anon-key", debugBuild = true)
    val transport = KtorHttpTransport(config, CIO.create())
    private var accounts = 0

    /** A restored AuthRepository for the phone's account, over [network] (the transport unless given). */
    suspend fun signIn(phone: String, network: HttpTransport = transport): AuthRepository {
        val store = EncryptedCredentialStore(
            File(app.noBackupFilesDir, "cloud-session-${accounts++}.enc"),
            AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
            config.environmentId,
        )
        val session = server.auth.signIn(phone)
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
        return AuthRepository(config, network, store).also { it.restore() }
    }

    override fun close() {
        transport.close()
        server.close()
    }
}
