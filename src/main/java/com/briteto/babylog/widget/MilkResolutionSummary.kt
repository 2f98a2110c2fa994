/*
 * Resolved milk methods (primary, secondary, latest overall), each possibly null, plus per-method
 * window stats and each method's latest classified event.
 */
package com.briteto.babylog.widget

data class MilkResolutionSummary(
    val primary: QuickRecordMilkMethod?,
    val secondary: QuickRecordMilkMethod?,
    val latestOverall: QuickRecordMilkMethod?,
    val stats72h: Map<QuickRecordMilkMethod, MilkMethodWindowStat>,
    val latestByMethod: Map<QuickRecordMilkMethod, ClassifiedMilkEvent>,
)
