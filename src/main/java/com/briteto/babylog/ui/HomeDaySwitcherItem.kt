/*
 * Day switcher list item that writes the picked day into chosenDay.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class HomeDaySwitcherItem(
    private val day: LocalDate,
    private val state: LocalState,
    private val chosenDay: MutableState<String?>
) {
    /**
     * The day is stored as LocalDate ISO text (yyyy-MM-dd); a null pick stores null.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = DaySwitcher(day, state.today) { picked ->
        chosenDay.value = picked?.toString()
    }
}
