/*
 * Gathers what one card shows after its kind is resolved: title, status, optional event time,
 * sleep state and buttons.
 */
package com.briteto.babylog.widget

import java.time.Instant

internal data class ResolvedCardModel(
    val kind: QuickRecordResolvedKind,
    val typeTitle: String,
    val statusLine: String,
    val eventAt: Instant?,
    val clockText: String?,
    val isOngoingSleep: Boolean,
    val inlineDetail: String?,
    val todayLine: String?,
    val buttons: List<QuickRecordButtonSpec>
)
