/*
 * Pairs a baby with its together state to decide whether it can be chosen as a target for a
 * dual-record mode.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherBabyState

internal data class TogetherTargetOption(
    val baby: CloudBaby,
    val state: TogetherBabyState,
) {
    /**
     * Writability is checked first, so a non-writable baby returns 只读 even when the scope is also
     * untracked; null means no reason, so the baby is selectable.
     */
    fun disabledReason(mode: TogetherDualRecordMode): String? = when {
        !state.writable -> "只读"
        mode.scope !in state.trackingTypes -> "未开启记录"
        else -> null
    }

    fun isSelectable(mode: TogetherDualRecordMode): Boolean = disabledReason(mode) == null
}
