/*
 * Sorts events so the oldest updatedAt comes first, using compareValues in natural ascending
 * order.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

import java.util.Comparator

class RefreshChangesUpdatedAtComparator : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int =
        compareValues(a.updatedAt, b.updatedAt)
}
