/*
 * Supplies the home tab's header as a lazy list item, handing HomeHeader the baby, its birth date,
 * the number of babies in state and the switch-baby action.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState

import java.time.LocalDate

class HomeTabHeaderItem(private val baby: CloudBaby, private val birth: LocalDate, private val state: CloudState, private val actions: RecordActions) {

    @Composable
    operator fun invoke(item: LazyItemScope) = HomeHeader(baby, birth, state.babies.size, actions.switchBaby)
}
