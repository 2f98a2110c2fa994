/*
 * Shows one day's summary string as a single full-width line inside a lazy list, in the small body
 * style and the theme's secondary text colour, and is called like a composable function.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogTheme

/**
 * Private at top level, so only code in this same file can construct or invoke it.
 */
private class TogetherDaySummaryItem(
    private val summary: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Every instance uses the same test tag, so a tag lookup matches each summary row on
        // screen, not one specific day.
        Text(
            text = summary,
            style = MaterialTheme.typography.bodySmall,
            color = BabyLogTheme.colors.secondaryText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 6.dp)
                .testTag("together-timeline-day-summary"),
        )
    }
}
