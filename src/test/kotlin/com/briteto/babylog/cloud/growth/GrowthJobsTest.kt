/*
 * Tests growth history, vaccine plans and the milestone library against a signed-in stub cloud in
 * the system time zone. record() writes an event through the repository, building it with the
 * growth record helpers, and asserts the write succeeded. FreeGrowthController loads
 * asynchronously, so each step waits on its state flows with cloud.await before asserting. In the
 * vaccine test, the controller's delete callback goes to a ReminderCoordinator, so deleting a plan
 * cancels its reminder.
 */
package com.briteto.babylog.cloud.growth

import android.Manifest
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.briteto.babylog.cloud.SignedInCloud
import com.briteto.babylog.cloud.milestones.MilestoneLibrary
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.records.growthRecordPatch
import com.briteto.babylog.cloud.records.growthRecordTimestamp
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.reminders.ReminderKind
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Growth history, vaccine plans and the milestone library, through the controller the view model builds. */
@RunWith(RobolectricTestRunner::class)
class GrowthJobsTest {
    private val cloud = SignedInCloud()
    private val zone = ZoneId.systemDefault()

    @After
    fun close() = cloud.close()

    private fun record(type: String, fields: Map<String, String>, date: LocalDate) = runBlocking {
        // The timestamp is derived from the date alone, with now and the zone supplied, so several
        // records can share a day.
        val at = growthRecordTimestamp(date.toString(), true, null, Instant.now(), zone)
        // The patch is built over an empty object, so the event holds only the given fields. Each
        // record gets a fresh UUID.
        assertTrue(cloud.repository.create(CoreEventDraft(type, at, growthRecordPatch(type, buildJsonObject { }, fields)), UUID.randomUUID().toString()))
    }

    /**
     * Throws unless exactly one baby is loaded.
     */
    private fun baby() = cloud.repository.state.value.babies.single()

    @Test
    fun historyLoadsTheMeasurementsThatTheCurvesReadAgainstTheReferences() {
        val today = LocalDate.now(zone)
        cloud.seedBaby(birthDate = today.minusMonths(6).toString())
        // Today has a weight-only clinic record and a length-only home record. Two months earlier
        // has one record with both values.
        record("measurement", mapOf("weight_kg" to "7.8", "measurement_source" to "clinic"), today)
        record("measurement", mapOf("height_cm" to "68", "measurement_source" to "home"), today)
        record("measurement", mapOf("weight_kg" to "6.2", "height_cm" to "61"), today.minusMonths(2))
        val growth = FreeGrowthController(cloud.auth, cloud.repository, cloud.scope)

        growth.loadHistory()
        // Waits until all three records have loaded before building the curve points.
        val history = cloud.await { growth.history.value.takeIf { !it.loading && it.events.size == 3 } }
        val points = GrowthPresentation.build(baby(), history.events, zone)
        // Sorting makes the check independent of point order: 7.8 from today, then 6.2 from two
        // months earlier.
        assertEquals(listOf(7.8, 6.2), GrowthPresentation.trendPoints(points, GrowthMetric.WEIGHT).mapNotNull { it.value(GrowthMetric.WEIGHT) }.sortedDescending())
        // The clinic's weight-only record that day does not hide the home length.
        assertEquals(listOf(61.0, 68.0), GrowthPresentation.trendPoints(points, GrowthMetric.LENGTH).map { it.value(GrowthMetric.LENGTH) })
        val latest = GrowthPresentation.latest(points, GrowthMetric.WEIGHT)!!
        // The latest weight must find a reference for the "female" standard at six months.
        assertNotNull(latest.reference(GrowthMetric.WEIGHT, "female"))

        growth.loadHistoryPage()
        // The paged browser is a separate flow; once it has events, it must hold all three
        // records.
        assertEquals(3, cloud.await { growth.browser.value.takeIf { !it.loading && it.events.isNotEmpty() } }.events.size)
    }

    @Test
    fun aVaccinePlanIsSavedWithItsReminderWhichGoesWithThePlan() {
        // A synchronous executor runs WorkManager jobs at once on the calling thread. It is set up
        // before the coordinator is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(cloud.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Grants the notification permission to the Robolectric app, so the reminder path runs
        // with notifications allowed.
        shadowOf(cloud.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val babyId = cloud.seedBaby()
        val reminders = ReminderCoordinator(cloud.app, cloud.config.environmentId, cloud.auth, enabled = true) { true }
        // The coordinator is bound to the seeded baby before any reminder is scheduled.
        runBlocking { reminders.bindBaby(babyId) }
        // The delete callback cancels the vaccine reminder for the value the controller passes.
        // The last assertion shows this removes the scheduled reminder.
        val growth = FreeGrowthController(cloud.auth, cloud.repository, cloud.scope) { reminders.cancel(ReminderKind.VACCINE, it) }
        growth.loadPlans()
        // The seeding account owns the baby, so the loaded role must read "owner" before plans are
        // saved.
        cloud.await { growth.plans.value.takeIf { !it.loading && it.role == "owner" } }

        val tomorrow = LocalDate.now(zone).plusDays(1)
        val draft = VaccinePlanDraft(name = "乙肝疫苗", doseNumber = 2, plannedDate = tomorrow, planType = "appointment", catalogVaccineId = "hepb", reminderEnabled = true)
        var saved: VaccinePlan? = null
        // A null second argument saves a new plan. The callback records the result, and await
        // polls until it is set.
        growth.savePlan(draft, null) { saved = it }
        val plan = cloud.await { saved }
        assertEquals("appointment", cloud.row("planned_vaccines", plan.id)!!.str("plan_type"))
        // An appointment is reminded of at 09:00 on its day.
        val at = plan.reminderAt()!!
        // An appointment tomorrow is reminded at 09:00 local time, converted to an instant in the
        // same zone.
        assertEquals(tomorrow.atTime(9, 0).atZone(zone).toInstant(), at)
        // Schedules with the plan's id and updatedAt, the baby and the signed-in identity.
        runBlocking { reminders.schedule(ReminderKind.VACCINE, at, plan.id, plan.updatedAt.toString(), babyId, cloud.gateway.identity()) }
        assertEquals(listOf(ReminderKind.VACCINE), reminders.state.value.reminders.map { it.kind })

        // Waits for the reload after saving to finish before deleting.
        cloud.await { growth.plans.value.takeIf { !it.loading } }
        growth.deletePlan(plan)
        cloud.await { growth.plans.value.takeIf { !it.loading && it.deleted != null } }
        // The row stays in the table with deleted_at set, so the delete is a soft delete.
        assertNotNull(cloud.row("planned_vaccines", plan.id)!!.str("deleted_at"))
        // The reminder list is empty only because the delete callback cancelled the plan's
        // reminder.
        assertTrue(reminders.state.value.reminders.isEmpty())
    }

    @Test
    fun aMilestoneAddedFromTheLibraryShowsThereAsRecorded() {
        val today = LocalDate.now(zone)
        cloud.seedBaby(birthDate = today.minusMonths(5).toString())
        // Builds the library for a five-month-old from the current events, before any milestone is
        // recorded.
        val before = MilestoneLibrary.build(baby().id, cloud.repository.state.value.events)
        val preset = MilestoneLibrary.recommendations(before, 5).first()
        // The library's add opens the editor on the preset; saving links the record to it.
        record("milestone", mapOf("title" to preset.title, "milestone_preset_id" to preset.id, "milestone_category" to preset.category), today)

        val after = MilestoneLibrary.build(baby().id, cloud.repository.state.value.events)
        // The record's milestone_preset_id marks that preset as recorded, and the summary counts
        // one template.
        assertEquals(setOf(preset.id), after.recordedPresetIds)
        assertEquals(1, after.summary.recordedTemplates)
        // With the same argument of 5, the recorded preset no longer appears among the
        // recommendations.
        assertTrue(preset !in MilestoneLibrary.recommendations(after, 5))
    }
}
