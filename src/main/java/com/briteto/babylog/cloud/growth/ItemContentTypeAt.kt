/*
 * Turns a per-preset content-type function into a lookup by list index.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.GrowthVaccinePreset

private class ItemContentTypeAt(
    private val contentType: (GrowthVaccinePreset) -> Any?,
    private val items: List<GrowthVaccinePreset>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
