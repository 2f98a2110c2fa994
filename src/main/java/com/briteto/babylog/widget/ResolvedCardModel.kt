package com.briteto.babylog.widget

import java.time.Instant

/**
 * File-private, so only this file can build or read one. Four of its fields are nullable.
 */
private data class ResolvedCardModel(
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
