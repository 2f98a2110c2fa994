/*
 * Checks nextSupplementReminder, which turns a SupplementPlan's frequency, its reminder setting
 * and the day's medication events into the next reminder Instant. Every case uses a fixed clock
 * and UTC, so results can be written as literal Z instants. Plan and dose objects are parsed from
 * JSON text. The frequency is pasted in raw, and the dose's medication_data is varied per case.
 */
package com.briteto.babylog.reminders

import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.supplements.SupplementReminderSetting
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupplementReminderRulesTest {
    private val planId = "11111111-1111-4111-8111-111111111111"
    private val baby = "22222222-2222-4222-8222-222222222222"
    /**
     * The reminder is enabled at 09:00 local time, which is 09:00Z under the UTC zone the helper
     * passes.
     */
    private val nine = SupplementReminderSetting(enabled = true, time = LocalTime.of(9, 0))
    // A Monday, an hour before the reminder time.
    private val now = Instant.parse("2024-06-03T08:00:00Z")

    private fun plan(frequency: String) = SupplementPlan(json("""{"id":"$planId","baby_id":"$baby","name":"Vitamin D",
        "unit":"drop","frequency":$frequency,"start_date":"2024-06-01T00:00:00Z","created_at":"2024-06-01T00:00:00Z",
        "updated_at":"2024-06-01T00:00:00Z","history_revision":1}"""))

    /**
     * The dose event is timestamped 07:30 on the same Monday as now, so it counts as today's.
     */
    private fun dose(data: String) = CloudEvent(json("""{"id":"33333333-3333-4333-8333-333333333333","baby_id":"$baby",
        "type":"medication","timestamp":"2024-06-03T07:30:00Z","updated_at":"2024-06-03T07:30:00Z","version":1,
        "medication_data":$data}"""))

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Zero or more dose events are passed as the day's events.
     */
    private fun next(frequency: String, vararg today: CloudEvent, setting: SupplementReminderSetting = nine) =
        nextSupplementReminder(plan(frequency), setting, today.toList(), now, ZoneOffset.UTC)

    @Test
    fun theNextReminderFollowsThePlansDaysAndSkipsADayWhoseDoseIsRecorded() {
        val everyOtherDay = """{"type":"everyOtherDay"}"""
        // The plan starts on June 1, so its due days are June 1, 3 and 5. At 08:00 on June 3, that
        // day's 09:00 has not passed yet.
        assertEquals(Instant.parse("2024-06-03T09:00:00Z"), next(everyOtherDay))
        // A dose linked to the plan, or one of the same name, counts as today's; the next due day is two days on.
        assertEquals(Instant.parse("2024-06-05T09:00:00Z"), next(everyOtherDay, dose("""{"regular_medication_id":"$planId"}""")))
        // The name match ignores surrounding spaces and letter case.
        assertEquals(Instant.parse("2024-06-05T09:00:00Z"), next(everyOtherDay, dose("""{"name":" vitamin d "}""")))
        // A dose linked to another plan, or whose association was declined, does not.
        assertEquals(Instant.parse("2024-06-03T09:00:00Z"),
            next(everyOtherDay, dose("""{"regular_medication_id":"44444444-4444-4444-8444-444444444444","name":"Vitamin D"}""")))
        assertEquals(Instant.parse("2024-06-03T09:00:00Z"), next(everyOtherDay, dose("""{"name":"Vitamin D","association_declined":true}""")))
        // Weekly days count from 0 = Sunday.
        assertEquals(Instant.parse("2024-06-09T09:00:00Z"), next("""{"type":"weekly","days":[0]}"""))
        // A disabled setting gives null regardless of the plan.
        assertNull(next(everyOtherDay, setting = nine.copy(enabled = false)))
    }
}
