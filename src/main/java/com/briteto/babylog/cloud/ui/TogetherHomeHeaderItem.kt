/*
 * Renders the two-baby header at the top of the list, passing it the total baby count, today's
 * date, the current hour and the write-in-progress flag. Exit-to-single goes to the model, and the
 * pair picker and baby management go to caller callbacks.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.together.TogetherUiState

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * 列表顶部的双宝宝头部。
 */
@Composable
internal fun LazyItemScope.TogetherHomeHeaderContent(
    firstBaby: CloudBaby,
    secondBaby: CloudBaby,
    state: CloudState,
    today: LocalDate?,
    zone: ZoneId?,
    togetherState: TogetherUiState,
    model: CloudViewModel,
    onOpenPairPicker: () -> Unit,
    onManageBabies: () -> Unit,
) {
    // today is forced non-null; currentHour reads the clock in zone on each recomposition, so
    // 14:05 there gives 14.
    TogetherHomeHeader(
        firstBaby = firstBaby,
        secondBaby = secondBaby,
        babyCount = state.babies.size,
        today = today!!,
        currentHour = LocalTime.now(zone).hour,
        writing = togetherState.writing,
        onExitToSingleLocal = model::exitTogetherToSingle,
        onOpenPairPicker = onOpenPairPicker,
        onManageBabies = onManageBabies,
    )
}
