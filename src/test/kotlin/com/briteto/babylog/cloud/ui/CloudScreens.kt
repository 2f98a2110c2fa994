package com.briteto.babylog.cloud.ui

import android.os.Looper
import android.view.Choreographer
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.core.os.HandlerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.RightsLifecycleImpl
import com.briteto.babylog.all
import com.briteto.babylog.clickTarget
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.StoreKitEntitlementReader
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.cloud.rights.PreferencesDeletionTicketStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.composeRoot
import com.briteto.babylog.freshComposeUiThread
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.stubs.StubServer
import com.briteto.babylog.stubs.str
import com.briteto.babylog.ui.BabyLogTheme
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * CloudApp on a fresh activity over the view model that CloudViewModel.factory makes from the app's
 * parts, against the stand-in backend, with the screen helpers its tests drive it by (moved from
 * CloudAppScreenTest, which the other screen tests share).
 */
abstract class CloudScreens {
    /** The app's transport, which can lose the network. */
    protected class Network(private val inner: HttpTransport) : HttpTransport {
        @Volatile var offline = false
        override suspend fun execute(call: HttpCall): HttpReply {
            if (offline) throw IOException("offline")
            return inner.execute(call)
        }
    }

    protected val server = StubServer()
    protected val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    private val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.cloudConfig
    }
    private val transport = KtorHttpTransport(config, CIO.create())
    protected val network = Network(transport)
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    private val auth = AuthRepository(config, network, store, accountDataAllowed = app.privacyConsent::cloudAccountAccepted)
    private val scope = CoroutineScope(SupervisorJob())
    private val repository =
        CloudRepository(AuthCloudGateway(auth), RoomCloudCache(app.database), config.environmentId, app.nursingTimerStore, app.privacyConsent, scope)
    private val models = ViewModelStore()
    /** The app's blank environment id refuses supplement scopes; the view model and the reminders share this one, as the app passes its one to both. */
    private val environment = "screens"
    protected lateinit var model: CloudViewModel
    protected lateinit var userId: String
    protected var screen: ActivityController<ComponentActivity>? = null
    private var recomposer: Recomposer? = null

    @After
    fun stop() {
        screen?.pause()?.stop()?.destroy()
        models.clear()
        // The composition's recomposer shuts down on the next frames.
        settle { recomposer?.currentState?.value?.let { it == Recomposer.State.ShutDown } ?: true }
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        scope.cancel()
        transport.close()
        server.close()
    }

    /** CloudApp on a fresh activity, over the view model the factory builds from the app's parts. */
    protected fun open(signedIn: Boolean = true): View {
        freshComposeUiThread()
        app.privacyConsent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        if (signedIn) {
            userId = runBlocking {
                val session = server.auth.signIn("+8613800000000")
                store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
                session.userId
            }
            // Signing in binds the device's cloud consent to the account; a restored session may not have it.
            app.privacyConsent.bindCloudAccount(userId)
        }
        val reminders = ReminderCoordinator(app, environment, auth, config.enabled) { app.privacyConsent.snapshot().cloudAccepted }
            .also { it.start(scope) }
        val rights = RightsRepository(AuthCloudGateway(auth), RightsLifecycleImpl(app), PreferencesDeletionTicketStore(app, config.environmentId))
        val factory = CloudViewModel.factory(
            auth, repository, config.enabled, FamilyRepository(auth, StoreKitEntitlementReader(auth, config, network)),
            app.nursingTimerStore, app.privacyConsent, rights, reminders, app::startCloudServices, environment, app,
            app.telemetry, app.telemetryBinding::loginCompleted,
        ) { }
        model = ViewModelProvider(models, factory)[CloudViewModel::class.java]
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { screen = it }.get()
        // As Compose's test rule does, operations that never end (a popup's position polling, a spinner)
        // wait here rather than post frame after frame at the same clock time.
        val finite = object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }
        // On the main thread Compose's own UI dispatcher is the process's first, on a choreographer an earlier
        // test made, which may no longer draw frames; this composition runs on one over this test's choreographer.
        val ui = AndroidUiDispatcher::class.java.declaredConstructors.single { it.parameterCount == 3 }.apply { isAccessible = true }
            .newInstance(Choreographer.getInstance(), HandlerCompat.createAsync(Looper.getMainLooper()), null) as AndroidUiDispatcher
        recomposer = activity.window.decorView.createLifecycleAwareWindowRecomposer(ui + ui.frameClock + finite, activity.lifecycle)
        activity.window.decorView.compositionContext = recomposer
        activity.setContent { BabyLogTheme { CloudApp(model, {}, {}, false) } }
        settle()
        return activity.window.decorView
    }

    protected fun seedBaby(name: String = "小米"): String = seedBabyOf(userId, name)

    protected fun seedDiaper(babyId: String): String = seedEvent(babyId, "diaper", buildJsonObject { put("diaper_type", "pee") })

    /** A record of [type] on the server, an hour ago or, shortly after midnight, at the start of today (the day the timeline opens on). */
    protected fun seedEvent(
        babyId: String,
        type: String,
        data: JsonObject,
        at: Instant = maxOf(Instant.now().minus(1, ChronoUnit.HOURS), java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()),
    ): String = synchronized(server.store) {
        val id = UUID.randomUUID().toString()
        server.store.insert("baby_events", buildJsonObject {
            put("id", id)
            put("baby_id", babyId)
            put("type", type)
            put("timestamp", at.truncatedTo(ChronoUnit.SECONDS).toString())
            put("created_at", at.toString())
            put("updated_at", at.toString())
            put("version", 1)
            put("recorded_by_user_id", userId)
            put("updated_by_user_id", userId)
            put("raw_text", "")
            put("source", "manual")
            put("notes", JsonNull)
            put("related_event_id", JsonNull)
            put("${type}_data", data)
        })
        id
    }

    protected fun serverEvents(babyId: String): List<JsonObject> = synchronized(server.store) {
        server.store.rows("baby_events").filter { it.str("baby_id") == babyId }
    }

    /** Runs the main looper, with the parts' own threads in between, until [until] holds. */
    protected fun settle(until: () -> Boolean = { true }) {
        // Robolectric's clocks move with the looper, so the wait is counted in rounds.
        var rounds = 0
        do {
            // Compose's global snapshot watcher starts once a process and, on a later test's fresh
            // looper, no longer runs; state written outside composition is announced here.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (!until() && ++rounds < 1_500)
        check(until()) { "timed out on a screen showing " + shown() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun shown(): String = nodes().mapNotNull { node ->
        node.config.getOrElseNullable(SemanticsProperties.TestTag) { null }
            ?: node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString()
    }.joinToString(", ") + " / state " + model.cloud.value.let { "babies=${it.babies.map { b -> b.id }} selected=${it.selectedBabyId} verification=${it.requiresVerification}" } +
        " together=" + model.together.state.value.active + " uptime=" + android.os.SystemClock.uptimeMillis() + " recomposers=" + Recomposer.runningRecomposers.value.map { (it.state as kotlinx.coroutines.flow.StateFlow<*>).value.toString() } + " roots=" + roots().size + " views=" + windowViews().size

    /** Every window's Compose root: the activity, its dialogs, sheets and menus. */
    private fun roots(): List<ViewRootForTest> =
        windowViews().filterIsInstance<View>().filter { it.isAttachedToWindow }.mapNotNull(::composeRoot)

    private fun windowViews(): List<*> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        // Robolectric draws nothing, and Compose lays out changed content while drawing; a layout pass does it here.
        (root as View).requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        root.semanticsOwner.unmergedRootSemanticsNode.all()
    }

    protected fun find(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == tag }

    protected fun node(tag: String): SemanticsNode {
        settle { find(tag) != null }
        return find(tag)!!
    }

    protected fun text(text: String): SemanticsNode {
        fun lookup() = nodes().firstOrNull { node ->
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == text } == true
        }
        settle { lookup() != null }
        return lookup()!!
    }

    protected fun described(description: String): SemanticsNode {
        fun lookup() = nodes().firstOrNull { node ->
            node.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }?.contains(description) == true
        }
        settle { lookup() != null }
        return lookup()!!
    }

    /** The text field whose label reads [label]. */
    protected fun field(label: String): SemanticsNode {
        var node: SemanticsNode? = text(label)
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        return node!!
    }

    protected fun seedBabyOf(owner: String, name: String, born: String = "2024-01-01"): String = synchronized(server.store) {
        val id = UUID.randomUUID().toString()
        server.store.insert("babies", buildJsonObject {
            put("id", id)
            put("user_id", owner)
            put("name", name)
            put("birth_date", born)
            put("shared_settings_revision", 0)
            put("created_at", Instant.now().toString())
            put("updated_at", Instant.now().toString())
        })
        id
    }

    /** The node itself when it can be clicked, else its nearest clickable ancestor. */
    protected fun SemanticsNode.click() {
        clickTarget().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    protected fun SemanticsNode.longClick() {
        val target = all().first { SemanticsActions.OnLongClick in it.config }
        target.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
    }

    protected fun SemanticsNode.type(text: String) {
        config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    protected fun SemanticsNode.enabled(): Boolean = SemanticsProperties.Disabled !in config &&
        (parent?.let { SemanticsProperties.Disabled !in it.config } ?: true)

    /** A signed-in workspace with one baby of this account selected, on the home tab. */
    protected fun onHome(born: String = "2024-01-01"): String {
        open()
        val baby = seedBabyOf(userId, "小米", born)
        model.babies()
        settle { model.cloud.value.selectedBabyId == baby && model.cloud.value.role == "owner" }
        return baby
    }

    protected fun onMePage(): String = onHome().also { node("nav-me").click() }

    /** The insights tab's growth overview for a baby of this account. */
    protected fun onGrowth(born: String = "2024-01-01"): String = onHome(born).also {
        node("nav-stats").click()
        node("insights-growth").click()
    }
}
