/*
 * Exercises the growth curve and vaccine plan screens reached through onGrowth, writing rows
 * straight into the server's store under its lock and then driving the UI by tags and visible
 * text. The curve test sets the baby's gender on the server and reloads babies before opening the
 * chart, and reads the percentile labels for one weight. The plan tests check that a saved
 * appointment yields a VACCINE reminder with one enqueued work job, that editing starts from that
 * reminder, and that a deleted plan comes back through the snackbar's undo.
 */
package com.briteto.babylog.cloud.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.reminders.ReminderKind
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The growth curve and the vaccine plans, opened from the insights tab's growth overview. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GrowthScreenTest : CloudScreens() {
    @Test
    fun curveReadsTheLatestMeasurementAgainstBothReferences() {
        // Born today, so the seeded measurement falls on the day of birth as the comment below
        // assumes.
        val baby = onGrowth(born = LocalDate.now().toString())
        synchronized(server.store) {
            // Gender is written only on the server row; the model sees it after babies() reloads.
            server.store.update("babies", server.store.first("babies") { it.str("id") == baby }!!, mapOf("gender" to JsonPrimitive("male")))
        }
        seedEvent(baby, "measurement", buildJsonObject { put("weight_kg", 3.5) })
        model.babies()
        // Waits for the reloaded gender so the chart is not opened with the earlier row.
        settle { model.cloud.value.babies.single().raw.text("gender") == "male" }
        node("growth-open-curve").click()
        node("growth-chart-weight")
        // A boy of 3.5 kg on the day he was born: the China 2022 median, P59 of WHO 2006.
        text("中国参考 · 约 P50")
        text("WHO参考 · 约 P59")
    }

    @Test
    fun planSavedWithItsReminderOnIsReminded() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val baby = onGrowth()
        text("疫苗接种").click()
        node("vaccine-add").click()
        node("vaccine-plan-add-appointment").click()
        node("vaccine-plan-name").type("乙肝疫苗")
        node("vaccine-plan-date").type(LocalDate.now().plusDays(2).toString())
        // A new appointment's reminder starts on.
        assertEquals(ToggleableState.On, node("vaccine-plan-reminder-enabled").config[SemanticsProperties.ToggleableState])
        node("record-save").click()
        settle { model.reminders.state.value.reminders.isNotEmpty() }
        val plan = synchronized(server.store) { server.store.rows("planned_vaccines").single { it.str("baby_id") == baby } }
        val reminder = model.reminders.state.value.reminders.single()
        // The reminder points at the plan by kind VACCINE and the plan's server id.
        assertEquals(ReminderKind.VACCINE to plan.str("id"), reminder.kind to reminder.resourceId)
        // Exactly one WorkManager job carries the coordinator's tag, and it is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosByTag(ReminderCoordinator.WORK_TAG).get().single().state)
        // Editing the plan again starts from its reminder, so a save keeps it.
        node("vaccine-plan-menu-" + plan.str("id")).click()
        text("编辑").click()
        // Reopening the editor must show the switch on again, so saving it unchanged keeps the
        // reminder.
        assertEquals(ToggleableState.On, node("vaccine-plan-reminder-enabled").config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun deletedPlanIsRestoredFromTheSnackbar() {
        val baby = onGrowth()
        val plan = UUID.randomUUID().toString()
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        synchronized(server.store) {
            // Every column is written, the empty ones as explicit JSON nulls.
            server.store.insert("planned_vaccines", buildJsonObject {
                put("id", plan)
                put("baby_id", baby)
                put("name", "卡介苗")
                put("dose_number", JsonNull)
                put("plan_type", "appointment")
                // Two days ahead, so the appointment is still upcoming when the list is shown.
                put("planned_date", now.plus(2, ChronoUnit.DAYS).toString())
                put("window_end_date", JsonNull)
                put("notes", JsonNull)
                put("catalog_vaccine_id", JsonNull)
                put("source", "manual")
                put("created_at", now.toString())
                put("updated_at", now.toString())
                put("deleted_at", JsonNull)
            })
        }
        // Reads deleted_at afresh under the lock on each call; the !! throws if the row itself is
        // gone.
        fun deletedAt() = synchronized(server.store) { server.store.first("planned_vaccines") { it.str("id") == plan }!!.str("deleted_at") }
        text("疫苗接种").click()
        node("vaccine-plan-menu-$plan").click()
        // The first match is the menu entry and the second the confirmation, both with the same
        // text.
        text("删除").click()
        text("删除").click()
        settle { deletedAt() != null }

        // Undo clears deleted_at again, and the plan's row is found on screen.
        text("撤销").click()
        settle { deletedAt() == null }
        node("vaccine-plan-$plan")
    }
}
