/*
 * Newest timestamp first: the arguments to compareValues are swapped to give descending order.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

import java.util.Comparator

class PublishTimestampComparator : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int = compareValues(b.timestamp, a.timestamp)
}
