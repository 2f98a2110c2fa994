/*
 * Renders one preset from the list as a full-width text button that shows its name; tapping it
 * passes that preset to onSelect.
 */
package com.briteto.babylog.cloud.growth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.briteto.babylog.cloud.model.GrowthVaccinePreset

@Composable
private fun LazyItemScope.PresetItemContent(
    items: List<GrowthVaccinePreset>,
    index: Int,
    onSelect: (GrowthVaccinePreset) -> Unit,
) {
    // Reads the list directly, so index must lie within items.
    val preset = items[index]
    TextButton(
        onClick = { onSelect(preset) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("vaccine-plan-preset-${preset.id}"),
    ) {
        Text(preset.name)
    }
}
