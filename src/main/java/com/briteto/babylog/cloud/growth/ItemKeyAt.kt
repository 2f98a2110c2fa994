/*
 * Turns a per-preset key function into a lookup by list index whose keys are never null.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.GrowthVaccinePreset

private class ItemKeyAt(
    private val key: (GrowthVaccinePreset) -> Any,
    private val items: List<GrowthVaccinePreset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
