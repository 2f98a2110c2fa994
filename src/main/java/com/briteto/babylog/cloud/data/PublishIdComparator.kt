/*
 * Compares with the given comparator, and when that returns zero orders by id from largest to
 * smallest by comparing b.id before a.id.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudEvent

import java.util.Comparator

class PublishIdComparator(
    private val thenByDescending: Comparator<CloudEvent>,
) : Comparator<CloudEvent> {
    override fun compare(a: CloudEvent, b: CloudEvent): Int {
        val first = thenByDescending.compare(a, b)
        if (first != 0) return first
        return compareValues(b.id, a.id)
    }
}
