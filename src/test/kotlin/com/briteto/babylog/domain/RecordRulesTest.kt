/*
 * Hands built records and typed strings to RecordRules and compares the returned message, where
 * null means accepted. All records share one baby with a fixed birth date and a fixed now, so
 * every check gives the same result on every run.
 */
package com.briteto.babylog.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordRulesTest {
    private val baby = Baby("baby-1", "小米", LocalDate.of(2024, 5, 2))
    private val now = Instant.parse("2024-06-01T12:00:00Z")

    private fun record(kind: RecordKind, start: String, end: String? = null, diaper: DiaperKind? = null, milkMl: Int? = null) =
        Record("r", baby.id, kind, Instant.parse(start), end?.let(Instant::parse), milkMl = milkMl, diaperKind = diaper,
            createdAt = now, updatedAt = now)

    @Test
    fun recordsAreCheckedAgainstTheBirthDateInTheLocalZoneAndTheirKind() {
        // 23:30 UTC on the day before birth is 07:30 on the birth date in Shanghai (UTC+8), so it
        // passes there and fails in UTC.
        val lateOnFirst = record(RecordKind.DIAPER, "2024-05-01T23:30:00Z", diaper = DiaperKind.WET)
        assertNull(RecordRules.error(lateOnFirst, baby, now, ZoneId.of("Asia/Shanghai")))
        assertEquals("记录时间不能早于宝宝出生日期", RecordRules.error(lateOnFirst, baby, now, ZoneOffset.UTC))
        // Equal start and end are refused; waking must be strictly later.
        assertEquals("醒来时间需要晚于入睡时间",
            RecordRules.error(record(RecordKind.SLEEP, "2024-06-01T08:00:00Z", "2024-06-01T08:00:00Z"), baby, now, ZoneOffset.UTC))
        // Waking at 13:00 is an hour after now.
        assertEquals("醒来时间不能晚于现在",
            RecordRules.error(record(RecordKind.SLEEP, "2024-06-01T08:00:00Z", "2024-06-01T13:00:00Z"), baby, now, ZoneOffset.UTC))
        // A diaper carrying milkMl is refused as content of another kind.
        assertEquals("请重新填写记录内容",
            RecordRules.error(record(RecordKind.DIAPER, "2024-06-01T08:00:00Z", diaper = DiaperKind.WET, milkMl = 60), baby, now, ZoneOffset.UTC))
    }

    @Test
    fun typedDatesAndTimesAreStrictAndNamesCountCharacters() {
        // A date that does not exist is rejected instead of rolled over to March.
        assertNull(RecordRules.parseDate("2023-02-30"))
        // 02:30 does not exist in New York on the day clocks go forward.
        assertNull(RecordRules.parseTime("2024-03-10 02:30", ZoneId.of("America/New_York")))
        val today = LocalDate.of(2024, 6, 1)
        // Each emoji is two UTF-16 units, so 32 of them is a 64-unit String; the limit counts
        // characters, not units.
        assertNull(RecordRules.babyError("👶".repeat(32), today, today))
        assertEquals("宝宝昵称请控制在32个字以内", RecordRules.babyError("👶".repeat(33), today, today))
        assertEquals("出生日期不能晚于今天", RecordRules.babyError("小米", today.plusDays(1), today))
    }
}
