/*
 * Formats dates and times as Chinese text for parents. The Instant overloads first convert to the
 * given zone, which is the system default unless one is passed. They then reuse the LocalDate and
 * LocalTime formatters, so every output shares the same month-day shape and the 24-hour clock.
 */
package com.briteto.babylog.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object ParentDateText {
    private val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    /**
     * Indexed by ISO dayOfWeek minus one, so Monday (1) maps to index 0 and Sunday (7) maps to
     * index 6.
     */
    private val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * Month and day are not zero-padded, so March 5 becomes 3月5日.
     */
    fun shortDate(date: LocalDate): String = "${date.monthValue}月${date.dayOfMonth}日"

    fun fullDate(date: LocalDate): String = "${date.year}年${shortDate(date)}"

    fun dayWithWeekday(date: LocalDate): String = "${shortDate(date)} ${weekdays[date.dayOfWeek.value - 1]}"

    fun time(value: LocalTime): String = value.format(clock)

    fun time(value: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        value.atZone(zone).toLocalTime().let(::time)

    fun shortDateTime(value: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        value.atZone(zone).let { "${shortDate(it.toLocalDate())} ${time(it.toLocalTime())}" }

    fun dateTime(value: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        value.atZone(zone).let { "${fullDate(it.toLocalDate())} ${time(it.toLocalTime())}" }

    fun dateTime(value: LocalDateTime): String =
        "${fullDate(value.toLocalDate())} ${time(value.toLocalTime())}"
}
