/*
 * Sorts cloud events newest first by comparing their timestamps.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent

import kotlin.comparisons.compareValues

internal class BabyRecordsByTimestampDescending<T> : Comparator<CloudEvent> {
    /**
     * Passing b before a reverses the natural ascending order.
     */
    override fun compare(a: CloudEvent, b: CloudEvent): Int = compareValues(b.timestamp, a.timestamp)
}
