/*
 * Draws one day of the cloud timeline: a control header with day navigation, a list/distribution
 * mode switch, a filter strip, a sort and refresh menu, a loading bar and a status banner, all
 * above a lazy list. User input does not change this object's plain fields. It writes into the
 * MutableState holders it was given (day text, picker flag, mode, filter name, sort order), and
 * the owner rebuilds the content on the next composition. The display mode is also saved to
 * SharedPreferences under "mode". A floating "latest" button is drawn over the list and placed
 * through the BoxScope passed to invoke.
 */
package com.briteto.babylog.cloud.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.PullRefresh
import com.briteto.babylog.ui.StatusBanner
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values for a single composition pass. The List, Boolean and LocalDate fields are
 * snapshots, and only the MutableState fields are written from here. headerCount is used as the
 * list index of the first group, so group i sits at index i + headerCount.
 */
internal class TimelineTabBoxContent(
    private val groups: List<TimelineGroup>,
    private val headerCount: Int,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val ascending: MutableState<Boolean>,
    private val displayMode: MutableState<String>,
    private val projected: List<CloudEvent>,
    private val selectedDay: LocalDate,
    private val zone: ZoneId,
    private val complete: Boolean,
    private val model: CloudViewModel,
    private val state: CloudState,
    private val actions: RecordActions,
    private val positioned: MutableState<Boolean>,
    private val projection: DayTimelineProjection,
    private val loading: Boolean,
    private val filter: TimelineFilter,
    private val preferences: SharedPreferences,
    private val valid: Boolean,
    private val refresh: PullRefresh,
    private val selectedDayText: MutableState<String>,
    private val pickingDate: MutableState<Boolean>,
    private val today: LocalDate,
    private val available: List<TimelineFilter>,
    private val filterName: MutableState<String>,
    private val dayState: State<DayTimelineUiState>,
) {
    /**
     * invoke is an operator so the caller can write content(this) inside a Box. The box receiver
     * is needed only to align the jump button over the list.
     */
    @Composable
    operator fun invoke(box: BoxScope) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().testTag("timeline-controls").background(MaterialTheme.colorScheme.background).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the day label only raises pickingDate, and the picker itself is
                    // drawn elsewhere. The accessibility state description reads selectedDayText,
                    // not selectedDay.
                    TextButton(onClick = { pickingDate.value = true ; }, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("timeline-select-day").semantics { stateDescription = selectedDayText.value }, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)) {
                        SelectedDayLabel(
                            selectedDay,
                            today
                        )
                    }
                    Row(
                        modifier = Modifier.background(BabyLogTheme.colors.controlSurface, RoundedCornerShape(12.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Steps back one day by storing the previous date as LocalDate.toString
                        // text in selectedDayText. Nothing here limits how far back this can go.
                        IconButton(onClick = { selectedDayText.value = selectedDay.minusDays(1L).toString() }, modifier = Modifier.size(48.dp).testTag("timeline-previous-day")) {
                            PreviousDayIcon()
                        }
                        // Disabled when the selected day is already today, so it never writes a
                        // value equal to the current one.
                        TextButton(onClick = { selectedDayText.value = today.toString() }, modifier = Modifier.size(48.dp).testTag("timeline-today"), enabled = selectedDay != today, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)) {
                            TodayLabel()
                        }
                        // Enabled only while selectedDay is before today, so this button can reach
                        // today but never a later day.
                        IconButton(onClick = { selectedDayText.value = selectedDay.plusDays(1L).toString() }, modifier = Modifier.size(48.dp).testTag("timeline-next-day"), enabled = (selectedDay < today)) {
                            NextDayIcon()
                        }
                    }
                }
                // Index 0 maps to "list" and index 1 to "day". Any stored mode other than "day"
                // selects index 0.
                val modes = listOf("明细", "分布")
                // The selection updates displayMode first and then persists it with apply(), which
                // writes asynchronously and ignores failures.
                CapsuleSelector(
                    options = modes,
                    selectedIndex = if (displayMode.value == "day") 1 else 0,
                    onSelect = { index ->
                        displayMode.value = if (index == 1) "day" else "list"
                        preferences.edit().putString("mode", displayMode.value).apply()
                    },
                    testTags = listOf(
                        "timeline-mode-list",
                        "timeline-mode-day"
                    )
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LazyRow(modifier = Modifier.weight(1f).testTag("timeline-filter-strip"), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Items are keyed by filter name, so names in available must be unique,
                        // because LazyRow rejects duplicate keys. Each chip gets the whole list,
                        // the current filter and the filterName holder it writes to.
                        items(available.size, key = { available[it].name }) { index ->
                            FilterChipItem(available, filter, filterName)(this, index)
                        }
                    }
                    // The expanded flag lives in this composition and is passed to the menu items
                    // so that picking an entry can close the menu.
                    val sortMenuExpanded = remember { mutableStateOf(false) }
                    Box(modifier = Modifier.testTag("timeline-sort"), contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { sortMenuExpanded.value = true }, modifier = Modifier.size(48.dp).testTag("cloud-refresh-menu")) {
                            TimelineTabSortIcon(ascending)
                        }
                        DropdownMenu(expanded = sortMenuExpanded.value, onDismissRequest = { sortMenuExpanded.value = false }) {
                            TimelineSortMenuItems(loading, refresh, ascending, preferences, sortMenuExpanded)
                        }
                    }
                }
                // A thin bar is shown only while loading. It reserves no space otherwise.
                if (loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp).testTag("timeline-loading"))
                }
                // The banner is considered only when valid is true.
                if (valid) {
                    val dayUiState = dayState.value
                    // An error is always shown; otherwise warn only once loading finished with an incomplete day.
                    if ((dayUiState.error != null) || (!dayUiState.loading && !complete)) {
                        // With no error, the fixed incomplete-day text is used. Retry calls
                        // refresh.start directly, the same hook the refresh menu receives.
                        StatusBanner(
                            message = dayUiState.error ?: "这一天的记录尚未完整，当前只显示已加载内容。",
                            modifier = Modifier.testTag("timeline-day-incomplete"),
                            actionLabel = "重试",
                            onAction = refresh.start
                        )
                    }
                }
            }
            // The list takes the remaining height under the header. The 80dp bottom padding leaves
            // room under the last item where the jump button floats.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().testTag("cloud-timeline"), state = listState, contentPadding = PaddingValues(bottom = 80.dp)) {
                // Day mode puts everything into one keyed item, the distribution view. That item
                // receives the list state, groups and headerCount so it can scroll the same list.
                if (displayMode.value == "day") {
                    item(key = "distribution") {
                        DayDistribution(projected, selectedDay, zone, complete, model, state, actions, displayMode, positioned, groups, scope, listState, headerCount)
                    }
                } else {
                    // Events that have only a date and no time come first, ahead of the timed
                    // groups.
                    if (projection.dateOnly.isNotEmpty()) {
                        item(key = "date-only") {
                            DayEventsItem(projection, model, state, actions, selectedDay)(this)
                        }
                    }
                    // Groups are keyed by their key field, which must be unique across groups for
                    // the same reason as the filter chips.
                    items(groups, key = { it.key }) { group ->
                        TimelineGroupCard(group, state, model, actions, selectedDay)
                    }
                    // The empty placeholder waits until loading ends, so it does not flash while
                    // data is still arriving.
                    if (groups.isEmpty() && projection.dateOnly.isEmpty() && !loading) {
                        item(key = "empty") {
                            EmptyDayItem(filter)(this)
                        }
                    }
                }
            }
        }
        // Offer the jump once the last group (ascending) or the first group (descending) is out of view.
        val showJump by remember(ascending.value, groups, headerCount) {
            // derivedStateOf re-reads the scroll position on every frame but recomposes only when
            // the Boolean changes. The remember keys rebuild it when the order, groups or offset
            // change. For example, with ascending order, 5 groups and headerCount 1, the last
            // group is at index 5 and the button shows while index 5 is not visible. With
            // descending order it shows once firstVisibleItemIndex reaches 2.
            derivedStateOf {
                if (ascending.value) {
                    listState.layoutInfo.visibleItemsInfo.none { it.index == groups.lastIndex + headerCount }
                } else {
                    listState.firstVisibleItemIndex > headerCount
                }
            }
        }
        // The button is never shown in distribution mode or when there are no groups, even if
        // showJump is true.
        if ((displayMode.value != "day") && showJump && groups.isNotEmpty()) {
            // goLatest receives the same scope, list state, offset and order used to compute
            // showJump, so its target matches the condition that revealed the button.
            FilledTonalButton(onClick = { goLatest(scope, listState, headerCount, groups, ascending) }, modifier = with(box) { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 16.dp).testTag("timeline-latest")) {
                LatestButtonLabel()
            }
        }
    }
}
