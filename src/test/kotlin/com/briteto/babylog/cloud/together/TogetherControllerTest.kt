/*
 * Exercises TogetherController, which handles two babies side by side, over a real CloudRepository
 * backed by the test cloud and the app's Room cache. together builds one repository and controller
 * per signed-in account. The tests then wait on the controller's state flows under withTimeout
 * before asserting. They cover the onboarding offer and pair preferences, dual and single writes
 * with versions and conflicts, the combined timeline and insights, and a viewer's refused writes.
 * Repository coroutines run on a class-wide supervisor scope cancelled in stop. Each controller
 * runs on a per-test scope that the test cancels at its end.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.StubCloud
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.family.BabyProfileDraft
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CoreEventDraft
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Together mode over the cloud repository, joined with the declared parameters. A baby's home
 * snapshot reads its supplements under a feature scope, which needs a named environment; the app's
 * environment id is blank behind a blanked literal, so these tests start behind it with a named one.
 */
@RunWith(RobolectricTestRunner::class)
class TogetherControllerTest {
    private val cloud = StubCloud()
    /**
     * A SupervisorJob keeps one failed repository child from cancelling the others. stop cancels
     * the whole scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob())
    /**
     * The controller and the preference store the tests read are both given this environment, so
     * the tests read back preferences under the same environment the controller wrote them.
     */
    private val environment = "local"

    @After
    fun stop() {
        // Repository coroutines are cancelled before the cloud they call is closed.
        repositoryScope.cancel()
        cloud.close()
    }

    private class Together(val records: CloudRepository, val controller: TogetherController, val scope: CoroutineScope)

    /**
     * Loads the account's babies before the controller is built, so the controller starts from a
     * filled repository state. The controller reads the verified account and selection version
     * through lambdas, so it sees later values. yield lets the controller's coroutines, which run
     * on the caller's event loop, start before the caller asserts.
     */
    private suspend fun together(auth: AuthRepository, scope: CoroutineScope): Together {
        /**
         * The repository uses the cloud config's environment id, while the controller below is
         * given this class's environment.
         */
        val records = CloudRepository(
            AuthCloudGateway(auth), RoomCloudCache(cloud.app.database), cloud.config.environmentId,
            cloud.app.nursingTimerStore, cloud.app.privacyConsent, repositoryScope,
        )
        records.loadBabies()
        val controller = TogetherController(
            records.gateway, auth.state, records.state, { records.verifiedAccount }, { records.selectionVersion },
            { true }, togetherPreferenceStore(cloud.app, environment), environment, scope, { true },
        )
        yield()
        return Together(records, controller, scope)
    }

    /**
     * Creates a diaper draft of the given type. maxOf takes ten minutes ago unless that falls
     * before local midnight: at 00:04 it takes 00:00, so the event stays in the day the timeline
     * test selects. Truncating to seconds drops sub-second precision.
     */
    private fun diaper(type: String) = CoreEventDraft(
        "diaper",
        // Today's, also in the minutes after midnight.
        maxOf(Instant.now().minus(10, ChronoUnit.MINUTES), LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()).truncatedTo(ChronoUnit.SECONDS),
        buildJsonObject { put("diaper_type", type) },
    )

    /**
     * Waits up to ten seconds until every baby in the session has a state entry whose loading is
     * false. A missing entry gives null rather than false, so the wait goes on.
     */
    private suspend fun loaded(controller: TogetherController, session: TogetherSession) = withTimeout(10_000) {
        controller.state.first { state -> session.babyIds.all { state.babies[it]?.loading == false } }
    }

    /** Job 34: two babies are offered together; accepting starts the pair, which is kept, and leaving returns to one baby. */
    @Test
    fun onboardingStartsThePairAndLeavingKeepsTheBabySingle() = runBlocking {
        val auth = cloud.signIn("+8613800000001")
        val family = FamilyRepository(auth)
        val first = family.createBaby(BabyProfileDraft("小米", LocalDate.now().minusDays(40)))
        val second = family.createBaby(BabyProfileDraft("大米", LocalDate.now().minusDays(40)))
        val scope = CoroutineScope(coroutineContext + Job())
        val (records, controller) = together(auth, scope).let { it.records to it.controller }
        // Waits for the controller to offer a pair after the babies load. The offer is expected to
        // match the repository's babies in their loaded order.
        val pair = withTimeout(10_000) { controller.state.first { it.onboardingPairIds != null } }.onboardingPairIds!!
        assertEquals(records.state.value.babies.map { it.id }, pair)
        assertTrue(controller.acceptOnboarding(pair))
        val session = controller.state.value.session!!
        assertEquals(pair, session.babyIds)
        val preferences = togetherPreferenceStore(cloud.app, environment)
        val userId = session.userId
        // Accepting the offer stores the pair as active and records TOGETHER for that ordered
        // pair.
        assertEquals(pair, preferences.activePair(environment, userId))
        assertEquals(TogetherPairPreference.TOGETHER, preferences.pairPreference(environment, userId, pair[0], pair[1]))
        val state = loaded(controller, session)
        assertEquals(setOf(first.id, second.id), state.babies.keys)

        // Leaving clears the session and the active pair, and records SINGLE for the same pair.
        assertTrue(controller.exitToSingleBaby(second.id))
        assertNull(controller.state.value.session)
        assertNull(preferences.activePair(environment, userId))
        assertEquals(TogetherPairPreference.SINGLE, preferences.pairPreference(environment, userId, pair[0], pair[1]))
        // The pair chosen as single isn't offered again.
        assertNull(controller.state.value.onboardingPairIds)
        // Entering again in reversed order is allowed even though the pair is marked single, and
        // the session keeps the order it was given.
        assertTrue(controller.enterTogether(pair.reversed()))
        assertEquals(pair.reversed(), controller.state.value.session?.babyIds)
        // Cancels the controller's coroutines, which run on this test's event loop under their own
        // Job.
        scope.cancel()
    }

    /**
     * Job 35: one record for both babies shares a group and shows once on the together timeline;
     * a single baby's record is edited, deleted and restored; insights read the chosen baby.
     */
    @Test
    fun recordsForBothBabiesReachTheTimelineAndInsights() = runBlocking {
        val auth = cloud.signIn("+8613800000001")
        val family = FamilyRepository(auth)
        val first = family.createBaby(BabyProfileDraft("小米", LocalDate.now().minusDays(40)))
        val second = family.createBaby(BabyProfileDraft("大米", LocalDate.now().minusDays(40)))
        val scope = CoroutineScope(coroutineContext + Job())
        val controller = together(auth, scope).controller
        assertTrue(controller.enterTogether(listOf(first.id, second.id)))
        val session = controller.state.value.session!!
        loaded(controller, session)

        // One dual write returns two rows, one per baby, tied by the same recordGroupId.
        val dual = controller.writer.createDual(TogetherDraftTarget(first.id, diaper("pee")), TogetherDraftTarget(second.id, diaper("pee")))
        assertTrue(dual is TogetherWriteOutcome.Confirmed)
        val (firstRow, secondRow) = (dual as TogetherWriteOutcome.Confirmed).events
        assertNotNull(firstRow.recordGroupId)
        assertEquals(firstRow.recordGroupId, secondRow.recordGroupId)

        val single = controller.writer.createSingle(second.id, diaper("poop")) as TogetherWriteOutcome.Confirmed
        val created = single.events.single()
        // Each confirmed write on the row raises its version by one: create gives 1, update 2,
        // delete 3, restore 4.
        val edited = (controller.writer.updateSingle(second.id, created, diaper("both")) as TogetherWriteOutcome.Confirmed).events.single()
        assertEquals(2L, edited.version)
        val deleted = (controller.writer.deleteSingle(second.id, edited) as TogetherWriteOutcome.Confirmed).events.single()
        assertTrue(deleted.deleted)
        val restored = (controller.writer.restoreSingle(second.id, deleted) as TogetherWriteOutcome.Confirmed).events.single()
        assertEquals(4L, restored.version)
        // A stale copy no longer matches the row's version: the user is shown the latest instead.
        assertTrue(controller.writer.updateSingle(second.id, created, diaper("pee")) is TogetherWriteOutcome.Conflict)

        val zone = ZoneId.systemDefault()
        // Selects today and waits until each session baby's timeline has a revision above zero. A
        // missing baby counts as 0, so the wait goes on.
        controller.timeline.selectDay(LocalDate.now(zone), zone)
        val day = withTimeout(10_000) {
            controller.timeline.state.first { state -> session.babyIds.all { state.babies[it]?.revision ?: 0L > 0L } }
        }
        val babies = listOf(first, second).associateBy { it.id }
        // The dual record appears once, as a CombinedPair carrying the shared group id, and
        // exactly one per-baby group appears beside it.
        val all = controller.timeline.cachedPresentation(session, day, babies, zone, Instant.now()) as TogetherTimelinePresentation.All
        val combined = all.value.items.filterIsInstance<TogetherTimelineAllItem.CombinedPair>().single()
        assertEquals(firstRow.recordGroupId, combined.pair.recordGroupId)
        assertEquals(1, all.value.items.filterIsInstance<TogetherTimelineAllItem.BabyGroup>().size)

        // Insights follow the chosen source baby. The role is owner because this account created
        // the baby.
        controller.insights.selectSourceBaby(second.id, zone)
        val insights = withTimeout(10_000) { controller.insights.state.first { !it.loading && (it.result != null || it.error != null) } }
        assertEquals(second.id, insights.result?.babyId)
        assertEquals("owner", insights.role)
        scope.cancel()
    }

    /** A viewer of one of the babies can't write to it in together mode. */
    @Test
    fun viewerCannotRecordForTheBaby() = runBlocking {
        val ownerAuth = cloud.signIn("+8613800000001")
        val owner = FamilyRepository(ownerAuth)
        val shared = owner.createBaby(BabyProfileDraft("小米", LocalDate.now().minusDays(40)))
        val viewerAuth = cloud.signIn("+8613800000002")
        val viewer = FamilyRepository(viewerAuth)
        // The viewer joins the owner's baby read-only, then creates a baby of its own, which it
        // owns.
        viewer.join(owner.createInvite(shared, FamilyRole.VIEWER).code, "小米", "")
        val own = viewer.createBaby(BabyProfileDraft("大米", LocalDate.now().minusDays(40)))
        val scope = CoroutineScope(coroutineContext + Job())
        val controller = together(viewerAuth, scope).controller
        assertTrue(controller.enterTogether(listOf(own.id, shared.id)))

        // A single write to the read-only baby fails with the writer's read-only message.
        val refused = controller.writer.createSingle(shared.id, diaper("pee"))
        assertEquals(TogetherWriter.VIEWER_READ_ONLY_MESSAGE, (refused as TogetherWriteOutcome.Failed).message)
        // A dual write that includes the read-only baby fails, and afterwards no event row for
        // that baby exists on the server.
        val dual = controller.writer.createDual(TogetherDraftTarget(own.id, diaper("pee")), TogetherDraftTarget(shared.id, diaper("pee")))
        assertTrue(dual is TogetherWriteOutcome.Failed)
        assertTrue(cloud.server.store.rows("baby_events").none { it["baby_id"] == JsonPrimitive(shared.id) })
        // The same writer still confirms writes to the account's own baby.
        assertTrue(controller.writer.createSingle(own.id, diaper("pee")) is TogetherWriteOutcome.Confirmed)
        scope.cancel()
    }
}
