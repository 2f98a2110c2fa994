package com.briteto.babylog.cloud.model

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * matches needs the whole string, so a full timestamp falls through to instant parsing.
 */
private val dateOnly = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

/**
 * Input without an offset throws DateTimeParseException.
 */
fun parseCloudInstant(value: String): Instant =
    OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
@JvmName("parseCloudInstantOf") fun String.parseCloudInstant(): Instant = parseCloudInstant(this)

// Plain dates are taken as-is; full timestamps are converted to the local date in the given zone.
fun parseCloudBirthDate(value: String, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    if (dateOnly matches value) LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
    else parseCloudInstant(value).atZone(zone).toLocalDate()
