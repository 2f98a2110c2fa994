package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherCombinedPair
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineAllItem
import com.briteto.babylog.cloud.together.TogetherUiState

import java.time.LocalDate
import java.time.ZoneId

/**
 * Renders the entry at index; index must lie within items or the lookup throws.
 */
@Composable
private fun TogetherTimelineItemContent.TogetherTimelineItemContent(scope: LazyItemScope, index: Int) {
    val item = items[index]
    Box(
        modifier = Modifier.padding(start = 4.dp, end = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        when (item) {
            is TogetherTimelineAllItem.CombinedPair -> {
                val pair = item
                // Each baby in the pair gets its own edit and copy flags, checked against that
                // baby's id and event. Copy is checked without the session.
                val canEditFirst = preparedTimelineEditEnabled(
                    uiState = togetherState,
                    session = session,
                    uiStateDelegate = uiStateDelegate,
                    babiesById = babiesById,
                    babyId = firstBaby.id,
                    event = pair.pair.firstEvent
                )
                val canCopyFirst = preparedTimelineCopyEnabled(
                    uiState = togetherState,
                    uiStateDelegate = uiStateDelegate,
                    babiesById = babiesById,
                    babyId = firstBaby.id,
                    event = pair.pair.firstEvent
                )
                val canEditSecond = preparedTimelineEditEnabled(
                    uiState = togetherState,
                    session = session,
                    uiStateDelegate = uiStateDelegate,
                    babiesById = babiesById,
                    babyId = secondBaby.id,
                    event = pair.pair.secondEvent
                )
                val canCopySecond = preparedTimelineCopyEnabled(
                    uiState = togetherState,
                    uiStateDelegate = uiStateDelegate,
                    babiesById = babiesById,
                    babyId = secondBaby.id,
                    event = pair.pair.secondEvent
                )
                // Rebuilt only when a listed key changes. selectedBabyId is read from
                // uiStateDelegate at tap time, so a later selection is used without re-keying.
                val onEditPair = remember(
                    togetherState,
                    session,
                    uiStateDelegate,
                    babiesById,
                    displayNames,
                    readOnlyDetailTargetDelegate,
                    scopedLaunchNonceDelegate,
                    scopedEditorRequestDelegate,
                ) {
                    { csPair: TogetherCombinedPair, field: TimelineScopedField ->
                        launchPreparedTimelineCombinedEdit(
                            event = csPair.firstEvent,
                            secondEvent = csPair.secondEvent,
                            actionMoment = csPair.actionMoment,
                            field = field,
                            uiState = togetherState,
                            session = session,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                            displayByBabyId = displayNames,
                            readOnlyDetailTargetState = readOnlyDetailTargetDelegate,
                            launchNonceState = scopedLaunchNonceDelegate,
                            requestState = scopedEditorRequestDelegate,
                        )
                    }
                }
                // Keys cover only what the cleanup call reads. Display names and editor-request
                // state are left out because deletion does not use them.
                val onDeletePair = remember(
                    togetherState,
                    session,
                    uiStateDelegate,
                    babiesById,
                    deletingTargetDelegate,
                ) {
                    { csPair: TogetherCombinedPair, field: TimelineScopedField ->
                        launchPreparedTimelineCombinedCleanup(
                            event = csPair.firstEvent,
                            secondEvent = csPair.secondEvent,
                            actionMoment = csPair.actionMoment,
                            field = field,
                            uiState = togetherState,
                            session = session,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                            deletingTargetState = deletingTargetDelegate,
                        )
                    }
                }
                // Keyed on selectedDay and zone because the quick action receives both. The
                // session is not passed here, so it is not a key.
                val onCopyPair = remember(
                    togetherState,
                    selectedDay,
                    zone,
                    uiStateDelegate,
                    babiesById,
                    scopedLaunchNonceDelegate,
                    scopedEditorRequestDelegate,
                ) {
                    { csPair: TogetherCombinedPair, field: TimelineScopedField ->
                        launchPreparedTimelineCombinedQuickAction(
                            event = csPair.firstEvent,
                            secondEvent = csPair.secondEvent,
                            actionMoment = csPair.actionMoment,
                            field = field,
                            uiState = togetherState,
                            selectedDay = selectedDay,
                            zone = zone,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                            launchNonceState = scopedLaunchNonceDelegate,
                            requestState = scopedEditorRequestDelegate,
                        )
                    }
                }
                // getValue throws if the detail event's babyId has no entry in displayNames.
                // detailPairEvent runs twice, once for the event and once for the name lookup.
                val onDetailPair = remember(readOnlyDetailTargetDelegate, displayNames) {
                    { csPair: TogetherCombinedPair, field: TimelineScopedField ->
                        readOnlyDetailTargetDelegate.value = TimelineReadOnlyDetailTarget(
                            event = detailPairEvent(csPair),
                            actionMoment = csPair.actionMoment,
                            babyName = displayNames.getValue(detailPairEvent(csPair).babyId),
                            field = field,
                        )
                    }
                }
                // zone must be non-null whenever a combined pair is shown, or the `!!` throws.
                TogetherCombinedTimelineRow(
                    pair = pair.pair,
                    firstName = firstName,
                    secondName = secondName,
                    zone = zone!!,
                    firstBabyCanEdit = canEditFirst,
                    firstBabyCanCopy = canCopyFirst,
                    secondBabyCanEdit = canEditSecond,
                    secondBabyCanCopy = canCopySecond,
                    onEdit = onEditPair,
                    onDelete = onDeletePair,
                    onCopy = onCopyPair,
                    onOpenDetail = onDetailPair,
                )
            }
            is TogetherTimelineAllItem.BabyGroup -> {
                // Every baby with a group must have a display name; getValue throws otherwise.
                val name = displayNames.getValue(item.babyId)
                val babyId = item.babyId
                val babyGroup = item.group
                // A BabyGroup entry needs both selectedDay and zone set. They are unwrapped once
                // here so the remember keys and the card get non-null values.
                val day = selectedDay!!
                val dayZone = zone!!
                // Keyed on item so a different group gets a fresh callback bound to its own
                // babyId.
                val onBgGroupSelect = remember(
                    item,
                    togetherState,
                    session, uiStateDelegate, babiesById,
                ) {
                    { event: TimelineEvent ->
                        launchPreparedTimelineGroupSelect(
                            event = event,
                            babyId = item.babyId,
                            uiState = togetherState,
                            session = session,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                        )
                    }
                }
                val onBgGroupCopy = remember(
                    item,
                    togetherState,
                    uiStateDelegate,
                    babiesById,
                ) {
                    { event: TimelineEvent ->
                        launchPreparedTimelineGroupCopy(
                            event = event,
                            babyId = item.babyId,
                            uiState = togetherState,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                        )
                    }
                }
                val onBgGroupEdit = remember(
                    item,
                    togetherState,
                    session,
                    uiStateDelegate,
                    babiesById,
                    displayNames,
                    readOnlyDetailTargetDelegate,
                    scopedLaunchNonceDelegate,
                    scopedEditorRequestDelegate,
                ) {
                    { event: TimelineEvent ->
                        launchPreparedTimelineGroupEdit(
                            event = event,
                            babyId = item.babyId,
                            uiState = togetherState,
                            session = session,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                            displayByBabyId = displayNames,
                            readOnlyDetailTargetState = readOnlyDetailTargetDelegate,
                            launchNonceState = scopedLaunchNonceDelegate,
                            requestState = scopedEditorRequestDelegate,
                        )
                    }
                }
                val onBgGroupDelete = remember(
                    item,
                    togetherState,
                    session,
                    uiStateDelegate,
                    babiesById,
                    deletingTargetDelegate,
                ) {
                    { eventToDelete: TimelineEvent ->
                        launchPreparedTimelineGroupCleanup(
                            event = eventToDelete,
                            babyId = item.babyId,
                            uiState = togetherState,
                            session = session,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                            deletingTargetState = deletingTargetDelegate,
                        )
                    }
                }
                // Keyed on day and dayZone because the placeholder quick action takes them. A
                // change of day or zone must rebuild it.
                val onBgGroupAdd = remember(
                    item,
                    togetherState,
                    day,
                    dayZone,
                    uiStateDelegate,
                    babiesById,
                    scopedLaunchNonceDelegate,
                    scopedEditorRequestDelegate,
                ) {
                    { actionField: TimelineScopedField ->
                        launchPreparedTimelineGroupPlaceholderQuickAction(
                            babyId = item.babyId,
                            field = actionField,
                            uiState = togetherState,
                            selectedDay = day,
                            zone = dayZone,
                            selectedBabyId = uiStateDelegate.value.selectedBabyId,
                            babiesById = babiesById,
                            launchNonceState = scopedLaunchNonceDelegate,
                            requestState = scopedEditorRequestDelegate,
                        )
                    }
                }
                // Opens a detail view with only the event and baby name, with no action moment or
                // field. It therefore depends only on name and the target state.
                val onBgGroupTitle = remember(
                    readOnlyDetailTargetDelegate,
                    name,
                ) {
                    { event: TimelineEvent ->
                        readOnlyDetailTargetDelegate.value = TimelineReadOnlyDetailTarget(
                            event = event,
                            babyName = name
                        )
                    }
                }

                // sharedGroup is always true here, since every group in this list belongs to the
                // shared timeline.
                TogetherScopedGroupCard(
                    babyId = babyId,
                    babyName = name,
                    group = babyGroup,
                    selectedDay = day,
                    zone = dayZone,
                    onSelectCurrent = onBgGroupSelect,
                    onCopyCurrent = onBgGroupCopy,
                    onEdit = onBgGroupEdit,
                    onDelete = onBgGroupDelete,
                    onQuickAction = onBgGroupAdd,
                    onOpenDetail = onBgGroupTitle,
                    sharedGroup = true,
                )
            }
        }
    }

}

/**
 * Bundles everything one timeline row needs, so a single object can serve as the item content for
 * every index.
 */
private class TogetherTimelineItemContent(
    val items: List<TogetherTimelineAllItem>,
    val firstName: String,
    val secondName: String,
    val zone: ZoneId?,
    val firstBaby: CloudBaby,
    val secondBaby: CloudBaby,
    val togetherState: TogetherUiState,
    val uiStateDelegate: State<TimelineCloudUiState>,
    val session: TogetherSession?,
    val babiesById: Map<String, CloudBaby>,
    val readOnlyDetailTargetDelegate: MutableState<TimelineReadOnlyDetailTarget?>,
    val displayNames: Map<String, String>,
    val scopedLaunchNonceDelegate: MutableState<Int>,
    val scopedEditorRequestDelegate: MutableState<TimelineScopedEditorRequest?>,
    val deletingTargetDelegate: MutableState<TimelineDeleteTarget?>,
    val selectedDay: LocalDate?,
) {
    /**
     * Forwards to the extension so the body can read these properties unqualified.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        this.TogetherTimelineItemContent(scope = scope, index = index)
    }
}
