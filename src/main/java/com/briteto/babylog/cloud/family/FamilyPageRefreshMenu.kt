/*
 * Places a page refresh menu in a row. Its refresh action reruns familyPageAction with an empty
 * block in the given scope, and refreshing is disabled while busy is true.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.PageRefreshMenu

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.FamilyPageRefreshMenu(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    snapshot: MutableState<FamilySnapshot?>,
    repository: FamilyRepository,
    baby: CloudBaby,
    onChanged: () -> Unit,
) {
    // Remembering the lambda keyed on every input keeps one instance across recompositions until
    // any of those inputs changes.
    val refresh = remember(busy, error, scope, snapshot, repository, baby, onChanged) {
        { scope.familyPageAction(busy, error, repository, baby, onChanged, snapshot) {} }
    }
    PageRefreshMenu(
        title = "成员与邀请",
        onRefresh = refresh,
        refreshTag = "family-refresh",
        refreshEnabled = !busy.value,
    )
}
