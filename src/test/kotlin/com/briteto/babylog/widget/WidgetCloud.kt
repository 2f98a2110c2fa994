package com.briteto.babylog.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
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
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/**
 * The widget coordinator joined as the app joins it, over a repository whose session the stand-in
 * server issued: the app's own credential store refuses the blank environment id. The session is
 * stored and not restored, as in a fresh process. The receivers, the workers, Glance's sessions and
 * the sleep button reach the coordinator through [owner], a WidgetRuntimeOwner as the app is.
 */
internal class WidgetCloud : AutoCloseable {
    val server = StubServer()
    val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        // Glance composes each widget in a session worker, which gets [owner] as its application as the app's gets the app.
        val sessions = object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
                if (workerClassName != "androidx.glance.session.SessionWorker") null
                else Class.forName(workerClassName).getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(owner, workerParameters) as ListenableWorker
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(sessions).build())
        app.cloudConfig
    }
    private val transport = KtorHttpTransport(config, CIO.create())
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The coordinator's own work, which [settle] waits for. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var auth: AuthRepository
        private set
    lateinit var repository: CloudRepository
        private set
    lateinit var coordinator: WidgetRefreshCoordinator
        private set

    /** A new process: the session, the repository, the coordinator and Glance's sessions start again from what the device keeps; nothing restores the session. */
    fun restart() {
        WorkManager.getInstance(app).cancelAllWorkByTag("androidx.glance.session.SessionWorker")
        auth = AuthRepository(config, transport, store)
        repository = CloudRepository(AuthCloudGateway(auth), RoomCloudCache(app.database), config.environmentId, app.nursingTimerStore, app.privacyConsent, repositoryScope)
        coordinator = WidgetRefreshCoordinator(app, config.environmentId, repository, auth, app.privacyConsent, app.togetherPreferences, scope)
    }

    val userId: String = runBlocking {
        restart()
        val session = server.auth.signIn("+8613800000000")
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        app.privacyConsent.bindCloudAccount(session.userId)
        session.userId
    }

    /** What the receivers, the worker and the Glance callbacks see as the application. */
    val owner: Context = object : ContextWrapper(app), WidgetRuntimeOwner {
        override val widgetCoordinator get() = coordinator
        override fun getApplicationContext(): Context = this
    }

    /** A widget of this provider placed on the home screen, as the launcher binds it and hands it its size (the smallest unless [size]). */
    fun placeWidget(id: Int, receiver: Class<out GlanceAppWidgetReceiver>, size: DpSize? = null): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
        val manager = AppWidgetManager.getInstance(app)
        shadowOf(manager).addBoundWidget(id, info)
        // Glance finds a provider's widgets through the receivers it has heard from; it keeps them for the JVM.
        val glance = receiver.getConstructor().newInstance()
        val options = Bundle()
        size?.let {
            listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).forEach { key -> options.putInt(key, it.width.value.toInt()) }
            listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).forEach { key -> options.putInt(key, it.height.value.toInt()) }
        }
        manager.updateAppWidgetOptions(id, options)
        glance.onAppWidgetOptionsChanged(app, manager, id, options)
        runBlocking { while (AppWidgetId(id) !in GlanceAppWidgetManager(app).getGlanceIds(glance.glanceAppWidget.javaClass)) delay(10) }
        return id
    }

    /** The texts of the view that the widget's last applied RemoteViews drew, once [shown] holds for them. */
    fun drawn(id: Int, shown: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Glance composes on the main thread, and its frames wait on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val texts = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.let(::texts).orEmpty()
            if (shown(texts)) return texts
            if (System.currentTimeMillis() > deadline) throw AssertionError("widget $id shows $texts")
            Thread.sleep(50)
        }
    }

    /** The click PendingIntent that the applied RemoteViews set on the drawn view that shows [label]. */
    fun button(id: Int, label: String): PendingIntent {
        drawn(id) { label in it }
        fun clicked(view: View): View? = (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clicked(group.getChildAt(it)) } }
            ?: view.takeIf { it.hasOnClickListeners() && label in texts(it) }
        val view = clicked(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)) ?: throw AssertionError("no button $label")
        return view.getTag(Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android")) as PendingIntent
    }

    /** Sends [button] as the launcher does on a tap, then waits for the receiver's work. Returns the Intent it carried. */
    fun tap(button: PendingIntent): Intent {
        val intent = Intent(shadowOf(button).savedIntent)
        button.send()
        received(intent)
        return intent
    }

    /** Sends [intent] as a broadcast and waits for the receiver's work. */
    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        received(intent)
    }

    /** Waits until the manifest's receiver that [intent] names has finished the work it took on. */
    private fun received(intent: Intent) {
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.single { it.javaClass.name == intent.component?.className }
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(20, TimeUnit.SECONDS)
        settle()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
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
