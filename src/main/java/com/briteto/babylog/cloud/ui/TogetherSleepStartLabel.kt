/*
 * Shows the "开始睡眠" action label inside a row. It uses the sleep tone's strong colour, or secondary
 * text while `writing` is true.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.briteto.babylog.ui.BabyLogColors
import com.briteto.babylog.ui.CareTone

internal class TogetherSleepStartLabel(
    private val writing: Boolean,
    private val sleepTone: CareTone,
    private val colors: BabyLogColors,
) {
    @Composable
    fun RowScope.Content() {
        // Only the colour depends on `writing`; the text and style stay fixed.
        Text(
            "开始睡眠",
            color = if (writing) colors.secondaryText else sleepTone.strong,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
