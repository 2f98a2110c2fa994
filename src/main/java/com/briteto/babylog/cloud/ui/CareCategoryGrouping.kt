/*
 * Wraps care categories as a Kotlin Grouping keyed by each element, so eachCount or fold tallies
 * repeats per category.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.ui.CareCategory
import kotlin.collections.Grouping

// Groups care categories by the category itself.
internal class CareCategoryGrouping(
    private val source: Iterable<CareCategory>
) : Grouping<CareCategory, CareCategory> {
    override fun keyOf(element: CareCategory) = element
    override fun sourceIterator() = source.iterator()
}
