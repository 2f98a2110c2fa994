/*
 * Shows the feeding-method picker for the record editor: one tile per MilkMethod entry, keyed by
 * its key and labelled by its title. Picking a tile stores the key in methodKeyState, clears
 * localErrorState and plays a haptic tick. An inherited-choice hint may appear below the tiles.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.Haptics

@Composable
internal fun ColumnScope.CoreCloudRecordEditorMethodContent(
    methodKeyState: MutableState<String?>,
    localErrorState: MutableState<String?>,
    haptics: Haptics,
    busy: Boolean,
    activeTimer: NursingTimerState?,
    initialPresetMethod: MilkMethod?,
    inherited: MilkMethod?,
) {
    // Tiles are disabled while busy or while a nursing timer is running, and a null methodKeyState
    // is passed to ChoiceTiles as an empty string.
    ChoiceTiles(
        options = MilkMethod.entries.map { it.key to it.title },
        selected = methodKeyState.value.orEmpty(),
        onSelect = remember(methodKeyState, localErrorState, haptics) {
            { key: String ->
                methodKeyState.value = key
                localErrorState.value = null
                haptics.tick()
            }
        },
        category = CareCategory.FEED,
        enabled = !busy && activeTimer == null,
    )
    // Hint shown only while the method still equals the one inherited from the previous record
    if (initialPresetMethod == null && inherited != null && methodKeyState.value == inherited.key && activeTimer == null) {
        // The hint also needs no preset method and no running timer. Because it compares against
        // methodKeyState, picking any other tile hides it on the next recomposition.
        Text(
            text = "已沿用上次选择",
            color = BabyLogTheme.colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}
