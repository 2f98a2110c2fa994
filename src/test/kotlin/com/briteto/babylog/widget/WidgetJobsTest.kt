package com.briteto.babylog.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 39–42 through the coordinator as the app joins it, the receivers, the worker and the widgets' actions. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val cloud = WidgetCloud()
    private val coordinator get() = cloud.coordinator

    @After
    fun stop() = cloud.close()

    /** A baby with a 120 ml formula feed 20 minutes ago and a poop diaper 10 minutes ago. */
    private fun babyWithRecords(name: String = "小米"): String {
        val baby = cloud.seedBaby(name)
        cloud.seedEvent(baby, "feeding", Instant.now().minusSeconds(1200), buildJsonObject { put("feed_type", "formula"); put("amount_ml", 120) })
        cloud.seedEvent(baby, "diaper", Instant.now().minusSeconds(600), buildJsonObject { put("diaper_type", "poop") })
        return baby
    }

    /** Placed and saved through the configure screen, which restores the session first. */
    private fun pinnedStatusWidget(id: Int, baby: String) = runBlocking {
        cloud.placeWidget(id, BabyLogStatusWidgetReceiver::class.java, BabyLogStatusWidget.MEDIUM_SIZE)
        cloud.auth.restore()
        coordinator.applyWidgetConfig(cloud.app, id, WidgetTargetMode.PINNED_BABY, baby, WidgetKind.STATUS, QuickRecordCardType.AUTO, 0, null)
    }

    private fun shown(id: Int) = coordinator.renderStateFlow(id).value

    private fun shownSnapshot(id: Int) = (shown(id) as WidgetRenderState.Content).snapshot

    private fun refreshWork() = WorkManager.getInstance(cloud.app).getWorkInfosForUniqueWork(WidgetRefreshCoordinator.PERIODIC_REFRESH_WORK).get()

    /** Job 39: the configure activity opens only for the app's widgets; saving pins a baby, whose snapshot the widget then shows. */
    @Test
    fun configureAWidget() = runBlocking {
        val statusId = cloud.placeWidget(7, BabyLogStatusWidgetReceiver::class.java)
        val unknown = Robolectric.buildActivity(BabyLogWidgetConfigureActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99)).create().get()
        assertTrue(unknown.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).resultCode)
        val opened = Robolectric.buildActivity(BabyLogWidgetConfigureActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, statusId)).create().get()
        assertFalse(opened.isFinishing)

        val baby = babyWithRecords()
        // The configure screen restores the session before it saves.
        cloud.auth.restore()
        coordinator.applyWidgetConfig(cloud.app, statusId, WidgetTargetMode.PINNED_BABY, baby, WidgetKind.STATUS, QuickRecordCardType.FORMULA, 0, null)
        val config = coordinator.instanceConfig(statusId)!!
        assertEquals(baby, config.pinnedBabyId)
        assertEquals(widgetHash(cloud.userId), config.accountHash)
        // A status widget keeps the automatic card whatever the screen held.
        assertEquals(QuickRecordCardType.AUTO, config.cardType)
        val snapshot = shownSnapshot(statusId)
        cloud.drawn(statusId) { "小米" in it && "配方奶 120ml" in it }
        assertEquals("小米", snapshot.displayName)
        assertEquals(WidgetMilkSummary(snapshot.lastMilk!!.at, WidgetMilkType.FORMULA, 120), snapshot.lastMilk)
        assertEquals(WidgetDiaperType.POOP, snapshot.lastDiaper?.diaperType)
        assertEquals(WorkInfo.State.ENQUEUED, refreshWork().single().state)

        // A quick-record widget keeps its card type and board rows.
        val quickId = cloud.placeWidget(8, BabyLogQuickRecordWidgetReceiver::class.java)
        val rows = listOf(QuickRecordBoardRow.SLEEP, QuickRecordBoardRow.AUTO, QuickRecordBoardRow.EMPTY, QuickRecordBoardRow.DIAPER, QuickRecordBoardRow.AUTO)
        coordinator.applyWidgetConfig(cloud.app, quickId, WidgetTargetMode.FOLLOW_CURRENT, null, WidgetKind.QUICK_RECORD, QuickRecordCardType.NURSING, 0, rows)
        assertEquals(WidgetKind.QUICK_RECORD, coordinator.widgetKindOf(cloud.app, quickId))
        val quick = WidgetInstanceStore(cloud.app, cloud.config.environmentId).get(quickId)!!
        assertEquals(QuickRecordCardType.NURSING, quick.cardType)
        assertEquals(rows, quick.normalizedBoardRows)
        // Nothing is selected in the app yet, so the following widget has no baby.
        assertEquals(WidgetRenderState.NoBaby, shown(quickId))
    }

    /**
     * Job 40: a button's tap reaches the app as the widget id and its action, read once; the status
     * widget's sleep button starts a sleep on the server and then ends it, and a button drawn from an
     * older snapshot writes nothing.
     */
    @Test
    fun tapToRecordAndSleepButton() = runBlocking {
        val baby = babyWithRecords()
        pinnedStatusWidget(3, baby)
        val snapshot = shownSnapshot(3)
        val model = resolveCardModel(QuickRecordResolvedKind.FORMULA, false, snapshot, WidgetPrivacyMode.DETAILED, QuickRecordSizeClass.SMALL_2X2, Instant.now(), coordinator.currentZone())
        assertEquals("120ml", model.inlineDetail)
        val button = model.buttons.single()
        // The activity receives the tap parameters as extras.
        val intent = Intent()
        WidgetIntents.tapParameters(3, button.action).asMap().forEach { (key, value) ->
            if (value is Int) intent.putExtra(key.name, value) else intent.putExtra(key.name, value as String)
        }
        assertEquals(3 to WidgetTapAction.RECORD_FORMULA, WidgetIntents.consumeTapIntent(intent))
        assertNull(WidgetIntents.consumeTapIntent(intent))

        fun sleeps() = cloud.rows("baby_events").filter { it.text("type") == "sleep" }

        // The tap starts a new process, in which nothing has restored the session.
        val startButton = cloud.button(3, "+ 睡")
        cloud.restart()
        val startTap = cloud.tap(startButton)
        val started = sleeps().single()
        assertNull((started["sleep_data"] as JsonObject).text("sleep_end"))
        val asleep = shownSnapshot(3)
        cloud.drawn(3) { "☾ 睡觉中" in it }
        assertNotNull(asleep.sleep.ongoingStartAt)

        // The first button, drawn from a snapshot that is no longer the stored one, starts nothing more.
        cloud.broadcast(startTap)
        assertEquals(1, sleeps().size)

        cloud.tap(cloud.button(3, "醒"))
        assertNotNull((sleeps().single()["sleep_data"] as JsonObject).text("sleep_end"))
        val awake = shownSnapshot(3)
        assertNull(awake.sleep.ongoingStartAt)
        assertNotNull(awake.sleep.lastWakeAt)
    }

    /** Job 41: the privacy levels are kept on the device and change what every widget shows and stores. */
    @Test
    fun displayPrivacy() = runBlocking<Unit> {
        val baby = babyWithRecords()
        pinnedStatusWidget(4, baby)

        coordinator.updatePrivacySettings { it.copy(mode = WidgetPrivacyMode.PROTECTED, hideBabyName = true) }
        cloud.settle()
        val settings = WidgetPrivacySettings(WidgetPrivacyMode.PROTECTED, hideBabyName = true)
        assertEquals(settings, WidgetPrivacyStore(cloud.app, cloud.config.environmentId).read())
        val shown = shown(4) as WidgetRenderState.Content
        assertEquals(WidgetPrivacyMode.PROTECTED, shown.privacyMode)
        assertEquals(WidgetSnapshot.REDACTED_BABY_NAME, shown.snapshot.displayName)
        cloud.drawn(4) { WidgetSnapshot.REDACTED_BABY_NAME in it && "上次喂奶" in it && "配方奶 120ml" !in it }
        assertNull(shown.snapshot.lastMilk!!.amountMl)
        assertNull(shown.snapshot.lastDiaper!!.diaperType)
        // The stored copy lost the hidden fields too.
        val stored = coordinator.snapshotStore.readBabySnapshot(cloud.config.environmentId, cloud.userId, baby)!!
        assertNull(stored.lastMilk!!.amountMl)

        coordinator.updatePrivacySettings { it.copy(mode = WidgetPrivacyMode.HIDDEN) }
        cloud.settle()
        assertEquals(
            WidgetRenderState.HiddenPrivacy(WidgetSnapshot.REDACTED_BABY_NAME, canRecord = true, diaperPoopOnly = false),
            shown(4),
        )
        cloud.drawn(4) { WidgetSnapshot.REDACTED_BABY_NAME in it && "上次喂奶" !in it }

        // Back to the detailed level, the widget reads the baby anew.
        coordinator.updatePrivacySettings { WidgetPrivacySettings() }
        cloud.settle()
        val detailed = shownSnapshot(4)
        assertEquals("小米", detailed.displayName)
        assertEquals(120, detailed.lastMilk!!.amountMl)
        cloud.drawn(4) { "小米" in it && "配方奶 120ml" in it }
    }

    /**
     * Job 42: the receivers hand the widget set to the coordinator, which schedules the periodic
     * refresh; the worker reads the babies anew (and retries when the server can't be reached); a
     * deleted widget's config goes.
     */
    @Test
    fun receiversAndWorkerKeepWidgetsFresh() = runBlocking {
        val baby = babyWithRecords()
        pinnedStatusWidget(5, baby)
        val now = Instant.now()
        cloud.seedEvent(baby, "feeding", now.minusSeconds(60), buildJsonObject { put("feed_type", "formula"); put("amount_ml", 150) })
        // The worker runs in a new process, in which nothing has restored the session.
        cloud.restart()
        val worker = TestListenableWorkerBuilder<WidgetRefreshWorker>(cloud.owner).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(150, shownSnapshot(5).lastMilk?.amountMl)
        cloud.drawn(5) { "小米" in it && "配方奶 150ml" in it }

        val manager = AppWidgetManager.getInstance(cloud.app)
        WorkManager.getInstance(cloud.app).cancelUniqueWork(WidgetRefreshCoordinator.PERIODIC_REFRESH_WORK)
        BabyLogStatusWidgetReceiver().onUpdate(cloud.owner, manager, intArrayOf(5))
        cloud.settle()
        assertEquals(WorkInfo.State.ENQUEUED, refreshWork().last().state)

        cloud.server.close()
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<WidgetRefreshWorker>(cloud.owner).build().doWork())

        BabyLogStatusWidgetReceiver().onDeleted(cloud.owner, intArrayOf(5))
        cloud.settle()
        assertNull(coordinator.instanceConfig(5))
    }

    /** Job 42: a widget that follows the app shows the baby selected in it, from the repository's window. */
    @Test
    fun followsTheSelectedBaby() = runBlocking<Unit> {
        val baby = babyWithRecords("小豆")
        cloud.placeWidget(9, BabyLogQuickRecordWidgetReceiver::class.java)
        // Started in a fresh process, the coordinator restores the session; the app's babies load after it.
        coordinator.start()
        withTimeout(10_000) { cloud.auth.state.first { it is AuthState.SignedIn } }
        cloud.repository.loadBabies()
        val shown = withTimeout(10_000) { coordinator.renderStateFlow(9).first { it is WidgetRenderState.Content } }
        val snapshot = (shown as WidgetRenderState.Content).snapshot
        assertEquals(baby, snapshot.babyId)
        assertEquals("小豆", snapshot.displayName)
        assertEquals(120, snapshot.quickRecord?.lastFormulaAmountMl)
        cloud.drawn(9) { "小豆" in it && "120ml" in it }
    }

    /** The app hands the repository's "access removed" to its coordinator: a widget pinned to that baby asks to be set up again. */
    @Test
    fun accessRemovedInTheRepositoryReachesTheAppsWidgets() = runBlocking {
        val app = cloud.app
        app.widgetCoordinator.instanceStore.put(WidgetInstanceConfig(6, WidgetTargetMode.PINNED_BABY, "5b3f0d3c-1d2e-4f6a-9b8c-7d6e5f4a3b2c"))
        app.cloudRepository.babyAccessRemoved(CloudIdentity(cloud.userId, 1), listOf("5b3f0d3c-1d2e-4f6a-9b8c-7d6e5f4a3b2c"))
        assertTrue(app.widgetCoordinator.instanceStore.get(6)!!.inaccessible)
    }
}
