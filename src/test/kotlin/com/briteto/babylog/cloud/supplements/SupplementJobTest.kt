/*
 * Drives FreeSupplementsController against a signed-in test cloud: a daily plan is created,
 * today's dose is ticked and the tick undone, and a backdated change is refused. The controller
 * works asynchronously, so each step polls with cloud.await. idle waits for loading and busy to
 * clear and for metadata to exist. createPlan must seed a baby and load before it saves, because
 * the save reads the loaded state.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.SignedInCloud
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Daily supplements through the controller the view model builds, over the stand-in's medication history. */
@RunWith(RobolectricTestRunner::class)
class SupplementJobTest {
    private val cloud = SignedInCloud()
    private val zone = ZoneId.systemDefault()
    /** The app's environment id comes out blank behind its blanked literals; supplement scopes need one. */
    private val environment = "0123456789abcdef01234567"
    private val supplements = FreeSupplementsController(
        cloud.repository, cloud.scope, environment,
        requestStore = supplementRequestStore(cloud.app, environment),
    )

    @After
    fun close() = cloud.close()

    /**
     * Returns the first state that is neither loading nor busy and has metadata. Requiring
     * metadata stops the initial, not-yet-loaded state from passing as idle.
     */
    private fun idle() = cloud.await { supplements.state.value.takeIf { !it.loading && !it.busy && it.metadata != null } }

    private fun vitaminD() = SupplementDraft(
        name = "维生素D", amount = 1.0, unit = "drop",
        anchorDate = LocalDate.now(zone), effectiveAt = Instant.now(), zoneId = zone.id, effectiveIsNow = true,
    )

    private fun createPlan(): SupplementPlan {
        cloud.seedBaby()
        supplements.load()
        idle()
        supplements.save(null, vitaminD())
        // singleOrNull gives null for zero plans or several, so await keeps polling until exactly
        // one current plan is listed.
        return cloud.await { idle().metadata!!.current.singleOrNull() }
    }

    @Test
    fun aDailyPlanIsCreatedTodaysDoseTickedAndTheTickUndone() {
        val plan = createPlan()
        assertEquals("维生素D", cloud.row("regular_medications", plan.id)!!.str("name"))

        // The tick writes a baby_events row whose medication_data points back to the plan through
        // regular_medication_id.
        supplements.toggle(plan)
        val dose = cloud.await { supplements.visibleToday().singleOrNull() }
        val stored = cloud.row("baby_events", dose.id)!!
        assertEquals(plan.id, (stored["medication_data"] as JsonObject).text("regular_medication_id"))
        assertEquals(SupplementUndo(dose.id, true), idle().undo)

        // Undo keeps the event row but sets its deleted_at. The dose then leaves visibleToday and
        // the undo offer clears.
        supplements.undo()
        cloud.await { supplements.visibleToday().takeIf { it.isEmpty() } }
        assertNotNull(cloud.row("baby_events", dose.id)!!.str("deleted_at"))
        assertNull(idle().undo)
    }

    @Test
    fun aChangeCanOnlyTakeEffectAfterTheCurrentPeriodStarted() {
        val plan = createPlan()
        val start = cloud.rows("medication_periods").single().str("effective_from")!!.let(Instant::parse)
        // Sets the change's effective time one hour before the current period's effective_from,
        // with effectiveIsNow false.
        supplements.save(plan, vitaminD().copy(id = plan.id, amount = 2.0, effectiveAt = start.minusSeconds(3600), effectiveIsNow = false))
        assertEquals("生效时间需要晚于当前安排的开始时间，且不能晚于现在。请调整后重试。", cloud.await { idle().error })
        // The refused change writes no period, so only the one created with the plan remains.
        assertEquals(1, cloud.rows("medication_periods").size)
    }
}
