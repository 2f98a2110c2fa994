/*
 * Falls back to descending id only when the wrapped comparator reports a tie, so equally ranked
 * events still get a fixed order.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent

import kotlin.comparisons.compareValues

private class ReadTargetSnapshotThenIdDesc(
    private val comparator: Comparator<CloudEvent>,
) : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.id, a.id)
    }
}
