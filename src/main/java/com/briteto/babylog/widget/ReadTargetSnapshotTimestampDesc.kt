/*
 * Sorts events newest first: swapping the arguments to compareValues reverses natural timestamp
 * order.
 */
package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent

import kotlin.comparisons.compareValues

private class ReadTargetSnapshotTimestampDesc : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int =
        compareValues(b.timestamp, a.timestamp)
}
