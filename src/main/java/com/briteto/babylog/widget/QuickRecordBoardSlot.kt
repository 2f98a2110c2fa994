/*
 * Holds one board slot: a resolved record kind plus its isAutomaticMilk flag.
 */
package com.briteto.babylog.widget

internal data class QuickRecordBoardSlot(
    val kind: QuickRecordResolvedKind,
    val isAutomaticMilk: Boolean
)
