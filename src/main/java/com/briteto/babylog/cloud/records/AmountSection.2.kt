package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.ui.AmountField
import com.briteto.babylog.ui.CareCategory
import java.time.Instant
import java.time.ZoneId

@Composable
fun ColumnScope.AmountSection(
    original: CloudEvent?,
    babyId: String?,
    recent: List<CloudEvent>,
    feedType: String,
    amount: MutableState<String>,
    localError: MutableState<String?>,
    bottlePresets: List<Int>,
    busy: Boolean,
    originalStart: Instant?,
    initial: Instant,
    zone: ZoneId?,
    timestamp: MutableState<String>,
) {
    // Edited records parse the timestamp against their stored start; new ones use initial.
    val logicalStart = originalStart ?: initial
    // A null zone or an unparsable timestamp gives null here instead of throwing, which just drops
    // the previous-amount suggestion.
    val liveStart = runCatching {
        parseRecordLocalTime(timestamp.value, logicalStart, zone!!)
    }.getOrNull()
    // Only suggest the previous bottle amount when creating a new record (original == null).
    val amountAnchor = if (original == null && babyId != null && liveStart != null) {
        lastBottleAmount(recent, babyId, feedType, liveStart)
    } else {
        null
    }
    AmountField(
        value = amount.value,
        onValueChange = {
            amount.value = it
            localError.value = null
        },
        label = "毫升",
        count = 5,
        category = CareCategory.FEED,
        testTag = "record-amount",
        fieldLabel = "奶量（毫升）",
        fallbacks = buildList {
            if (amountAnchor != null) {
                add("上次 $amountAnchor" to amountAnchor)
            }
            // Presets equal to the anchor are skipped so one amount is not offered twice, and the
            // anchor entry stays first.
            addAll(
                bottlePresets
                    .filter { it != amountAnchor }
                    .map { "$it" to it },
            )
        },
        enabled = !busy,
        spineFill = true,
        anchor = amountAnchor,
    )
}
