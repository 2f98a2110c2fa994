/*
 * Places the vaccine reminder in the home-tab list, passing the view model, the baby and the
 * vaccines-opening action to HomeVaccineReminder.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.briteto.babylog.cloud.model.CloudBaby

internal class HomeTabVaccineItem(
    private val model: CloudViewModel,
    private val baby: CloudBaby,
    private val actions: RecordActions
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            HomeVaccineReminder(model, baby, actions.openVaccines)
        }
    }
}
