/*
 * Each call writes the time that is minutes before now, formatted in zone; with minutes 15 at
 * 10:30 local time it yields 10:15 in formatter's pattern.
 */
package com.briteto.babylog.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class RecordTimePresetClick(
    private val onValueChange: (String) -> Unit,
    private val now: () -> Instant,
    private val minutes: Long,
    private val zone: ZoneId,
    private val formatter: DateTimeFormatter,
) : () -> Unit {
    override fun invoke() { onValueChange(now().minusSeconds(minutes * 60).atZone(zone).format(formatter)) }
}
