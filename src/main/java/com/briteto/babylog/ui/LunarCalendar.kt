/*
 * Converts a Gregorian date to its Chinese lunar month and day, and returns null for leap months
 * or when the ICU calculation throws.
 */
package com.briteto.babylog.ui

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import java.time.LocalDate
import java.time.ZoneId

fun lunarMonthDay(date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Pair<Int, Int>? = runCatching {
    // Noon is used so the instant falls well inside the chosen day in that zone.
    val instant = date.atTime(12, 0).atZone(zone).toInstant()
    ChineseCalendar().run {
        timeZone = TimeZone.getTimeZone(zone.id)
        timeInMillis = instant.toEpochMilli()
        if (get(ChineseCalendar.IS_LEAP_MONTH) == 1) return@run null
        get(ChineseCalendar.MONTH) + 1 to get(ChineseCalendar.DAY_OF_MONTH)
    }
}.getOrNull()
