package com.briteto.babylog.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

/** The time rules the local editor and the home day rest on. */
class RecordTimesTest {
    private val zone = ZoneId.of("Europe/Berlin")

    @Test
    fun anUnchangedTimeKeepsTheStoredInstant() {
        val stored = Instant.parse("2026-03-28T07:05:42Z")
        assertEquals(stored, RecordRules.parseEditedTime("2026-03-28 08:05", stored, zone))
        assertEquals(Instant.parse("2026-03-28T07:06:00Z"), RecordRules.parseEditedTime("2026-03-28 08:06", stored, zone))
    }

    @Test
    fun theDayShowsSleepsThatOverlapItAndCountsSharedSleepOnce() {
        val day = LocalDate.of(2026, 3, 10)
        fun at(time: String) = day.atTime(LocalTime.parse(time)).atZone(zone).toInstant()
        fun sleep(id: String, start: Instant, end: Instant?) = Record(id, "b", RecordKind.SLEEP, start, end, createdAt = start, updatedAt = start)
        val records = listOf(
            sleep("a", at("00:00").minusSeconds(3600), at("01:00")),
            sleep("b", at("00:30"), at("02:00")),
            sleep("c", at("23:00"), null),
            sleep("d", at("00:00").plusSeconds(86_400), at("01:00").plusSeconds(86_400)),
            sleep("e", at("00:00").minusSeconds(7200), null),
            Record("f", "b", RecordKind.FEED, at("09:00"), milkMl = 90, milkKind = MilkKind.FORMULA, createdAt = at("09:00"), updatedAt = at("09:00")),
        )
        // The sleep from the evening before shows on this day too; the one starting at the next
        // midnight does not, and open sleeps, this evening's and the one still running since the
        // evening before, show without counting.
        assertEquals(listOf("c", "f", "b", "a", "e"), DailyRecords.visible(records, day, zone).map { it.id })
        assertEquals(DaySummary(milkMl = 90, feedCount = 1, sleepMinutes = 120, diaperCount = 0), DailyRecords.summary(records, day, zone))
    }
}
