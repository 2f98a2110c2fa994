/*
 * Exercises ReminderCoordinator and ReminderWorker against a StubServer session under Robolectric,
 * with WorkManager initialised on a synchronous executor. Each instance builds its objects in
 * field order: the server first, then the cloud properties and config, then the work manager, the
 * encrypted store, AuthRepository and the coordinator. signedInWithBaby must run before any
 * schedule call, because it writes the credentials, restores them and binds the baby. The worker
 * is never run by WorkManager itself. It is built directly over an Owner context, so its doWork
 * result can be checked alongside the coordinator's store and the posted notifications.
 */
package com.briteto.babylog.reminders

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.stubs.StubServer
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's own credential store refuses the blank environment id, so the coordinator here runs on a
 * session that the stand-in server issued, kept in an encrypted store of the app's kind; the worker
 * reaches it through a ReminderRuntimeOwner as it reaches the app's.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderJobTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    /**
     * The two system properties are set inside the same block that first reads app.cloudConfig, so
     * the config picks up the StubServer's base URL.
     */
    private val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        app.cloudConfig
    }
    private val work = run {
        // SynchronousExecutor makes enqueue and cancel finish on the calling thread, so
        // getWorkInfosByTag sees their effect straight away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        WorkManager.getInstance(app)
    }
    /**
     * Uses a fixed 32-byte AES key built in place, and is keyed by the same environment id as the
     * config, so AuthRepository can read back what signedInWithBaby writes.
     */
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    private val auth = AuthRepository(config, app.cloudTransport, store)
    /**
     * The trailing lambda always answers true.
     */
    private val coordinator = ReminderCoordinator(app, config.environmentId, auth, enabled = true) { true }
    private val baby = UUID.randomUUID().toString()

    /**
     * Wraps the app context and hands out this instance's coordinator, so a worker built over it
     * reaches the coordinator through ReminderRuntimeOwner.
     */
    private class Owner(base: Context, override val reminderCoordinator: ReminderCoordinator) :
        ContextWrapper(base), ReminderRuntimeOwner

    @After
    fun stop() {
        // Clears the properties so a later test class does not inherit this server's address.
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        server.close()
    }

    /**
     * The order is required: the credentials are written first, restore reads them into auth, and
     * only then is the baby bound.
     */
    private fun signedInWithBaby() = runBlocking {
        val session = server.auth.signIn("+8613800000000")
        // The expiry is in epoch seconds, one hour ahead; for example, 1_700_000_000_000 ms gives
        // 1_700_000_000 + 3600.
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, System.currentTimeMillis() / 1000 + 3600))
        auth.restore()
        coordinator.bindBaby(baby)
    }

    /**
     * Blocks on the ListenableFuture. Cancelled work stays in this list with state CANCELLED.
     */
    private fun reminderWork() = work.getWorkInfosByTag(ReminderCoordinator.WORK_TAG).get()

    @Test
    fun setThenCancelQueuesAndDropsTheDelayedWork() = runBlocking {
        // The POST_NOTIFICATIONS permission is granted before scheduling. Without it, the last
        // test shows that no work is queued.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedInWithBaby()
        val at = Instant.now().plusSeconds(3600)
        coordinator.schedule(ReminderKind.FEEDING, at)

        assertEquals("提醒已设置", coordinator.state.value.message)
        assertEquals(listOf(ReminderItem(ReminderKind.FEEDING, at, delivered = false)), coordinator.state.value.reminders)
        // There is exactly one tagged work request, still waiting for its delay of one hour.
        assertEquals(WorkInfo.State.ENQUEUED, reminderWork().single().state)
        // Scheduling also creates the notification channel under this id.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("babylog-basic-reminders-v1"))

        coordinator.cancel(ReminderKind.FEEDING)
        assertEquals(emptyList<ReminderItem>(), coordinator.state.value.reminders)
        // The same single work request is reported as CANCELLED, not removed.
        assertEquals(WorkInfo.State.CANCELLED, reminderWork().single().state)
    }

    /**
     * At its time the worker re-checks the account on the server before posting. The server's user reply
     * names the user under a key that is blank in AuthRepository, so the check can't confirm the account:
     * the worker asks to retry, the reminder stays queued and nothing is posted.
     */
    @Test
    fun aDueReminderIsRecheckedOnTheServerBeforeItIsPosted() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedInWithBaby()
        // The reminder is due in 300 ms, and the 400 ms sleep puts it past due before the worker
        // runs.
        coordinator.schedule(ReminderKind.DIAPER, Instant.now().plusMillis(300))
        Thread.sleep(400)
        val entry = coordinator.store.entries().single()

        // The worker is built directly and finds its reminder through the "reminder_id" input.
        val worker = TestListenableWorkerBuilder<ReminderWorker>(Owner(app, coordinator))
            .setInputData(workDataOf("reminder_id" to entry.id)).build()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        // Retry leaves the stored entry exactly as it was.
        assertEquals(listOf(entry), coordinator.store.entries())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun withoutNotificationPermissionNothingIsSetAndTheWorkerDropsWhatIsLeft() = runBlocking {
        signedInWithBaby()
        // Scheduling without the permission enqueues no work and shows the notice message instead.
        coordinator.schedule(ReminderKind.SLEEP, Instant.now().plusSeconds(60))
        assertEquals("通知尚未开启，仍可正常记录", coordinator.state.value.message)
        assertTrue(reminderWork().isEmpty())

        // A reminder set while allowed, whose permission was then withdrawn, ends without a post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        coordinator.schedule(ReminderKind.SLEEP, Instant.now().plusMillis(200))
        Thread.sleep(300)
        // single() requires exactly one stored entry at this point.
        val entry = coordinator.store.entries().single()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val worker = TestListenableWorkerBuilder<ReminderWorker>(Owner(app, coordinator))
            .setInputData(workDataOf("reminder_id" to entry.id)).build()
        // With the permission withdrawn, the worker reports success and removes the entry, so it
        // will not run again.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(coordinator.store.entries().isEmpty())
    }
}
