/*
 * Orders pairs by their key's position in the given category list, and puts unknown or null keys
 * last.
 */
package com.briteto.babylog.cloud.milestones

internal class CategoryOrderComparator<T>(
    private val categories: List<String>,
) : Comparator<Pair<String?, T>> {
    override fun compare(left: Pair<String?, T>, right: Pair<String?, T>): Int {
        // A missing or null key maps to Int.MAX_VALUE, so all such keys compare equal, and a
        // stable sort keeps their input order.
        val leftIndex = categories.indexOf(left.first).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val rightIndex = categories.indexOf(right.first).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return leftIndex.compareTo(rightIndex)
    }
}
