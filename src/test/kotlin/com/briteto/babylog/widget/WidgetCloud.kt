package com.briteto.babylog.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.stubs.StubServer
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The widget coordinator joined as the app joins it, over a repository whose session the stand-in
 * server issued: the app's own credential store refuses the blank environment id. The receivers, the
 * worker and the sleep button reach it through [owner], a WidgetRuntimeOwner as the app is.
 */
internal class WidgetCloud : AutoCloseable {
    val server = StubServer()
    val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.cloudConfig
    }
    private val transport = KtorHttpTransport(config, CIO.create())
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    val auth = AuthRepository(config, transport, store)
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val repository = CloudRepository(AuthCloudGateway(auth), RoomCloudCache(app.database), config.environmentId, app.nursingTimerStore, app.privacyConsent, repositoryScope)
    /** The coordinator's own work, which [settle] waits for. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val coordinator = WidgetRefreshCoordinator(app, config.environmentId, repository, auth, app.privacyConsent, app.togetherPreferences, scope)
    val userId: String = runBlocking {
        val session = server.auth.signIn("+8613800000000")
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
        auth.restore()
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        app.privacyConsent.bindCloudAccount(session.userId)
        session.userId
    }
    val identity get() = repository.gateway.identity()!!

    /** What the receivers, the worker and the Glance callbacks see as the application. */
    val owner: Context = object : ContextWrapper(app), WidgetRuntimeOwner {
        override val widgetCoordinator = coordinator
        override fun getApplicationContext(): Context = this
    }

    /** A widget of this provider placed on the home screen, as the launcher binds it. */
    fun placeWidget(id: Int, receiver: Class<*>): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info)
        return id
    }

    /** Waits for the work the coordinator launched. */
    fun settle() = runBlocking {
        while (true) {
            val running = scope.coroutineContext[Job]!!.children.toList()
            if (running.isEmpty()) break
            running.forEach { it.join() }
        }
    }

    fun seedBaby(name: String = "小米", extra: JsonObject = JsonObject(emptyMap())): String {
        val id = UUID.randomUUID().toString()
        synchronized(server.store) {
            server.store.insert("babies", JsonObject(buildJsonObject {
                put("id", id)
                put("user_id", userId)
                put("name", name)
                put("birth_date", "2025-01-01")
                put("created_at", Instant.now().toString())
                put("updated_at", Instant.now().toString())
            } + extra))
        }
        return id
    }

    fun seedEvent(babyId: String, type: String, at: Instant, data: JsonObject): String {
        val id = UUID.randomUUID().toString()
        synchronized(server.store) {
            server.store.insert("baby_events", buildJsonObject {
                put("id", id)
                put("baby_id", babyId)
                put("type", type)
                put("timestamp", at.toString())
                put("created_at", at.toString())
                put("updated_at", at.toString())
                put("version", 1)
                put("recorded_by_user_id", userId)
                put("updated_by_user_id", userId)
                put("raw_text", "")
                put("source", "manual")
                put("${type}_data", data)
            })
        }
        return id
    }

    fun rows(table: String): List<JsonObject> = synchronized(server.store) { server.store.rows(table).toList() }

    override fun close() {
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        scope.cancel()
        repositoryScope.cancel()
        transport.close()
        server.close()
    }
}
