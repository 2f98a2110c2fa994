/*
 * Renders the together timeline tab inside a Box. A control header stays fixed at the top, holding
 * day navigation, the scope selector, refresh, the single-baby mode and category chips, a loading
 * bar and an incomplete-day banner. Below it sits a lazy list, and a floating jump-to-latest
 * button is overlaid at the bottom. Every value arrives as a parameter, and user actions go either
 * to TogetherTimelineController or into the passed MutableState holders (date picker flag,
 * read-only detail target, editor request, delete target) for callers to observe. The list
 * branches on the presentation: both babies render shared pairs and per-baby groups through
 * AllBabiesGlobalEventItem, while one baby renders a distribution item or a summary, date-only and
 * group cards. Permission checks and edit, copy and delete requests all go through the shared
 * canEdit, canCopy, openEdit, openCopy and requestDelete helpers.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherTimelineAllItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherBabyDayState
import com.briteto.babylog.ui.PullRefresh
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherTimelineController
import com.briteto.babylog.cloud.together.TogetherTimelinePresentation
import com.briteto.babylog.cloud.together.TogetherTimelineScopeFilter
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.StatusBanner
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on BoxScope because the jump-to-latest button uses align(BottomCenter) on the enclosing
 * Box. itemCount and headerCount describe the LazyColumn layout, so the last event row sits at
 * index headerCount + itemCount - 1. The list scroll position lives in the shared listState, which
 * the distribution item and the jump button also drive.
 */
@Composable
internal fun BoxScope.TogetherTimelineTabContent(
    itemCount: Int,
    headerCount: Int,
    isDayDistribution: Boolean,
    scope: CoroutineScope,
    listState: LazyListState,
    presentation: TogetherTimelinePresentation?,
    displayNames: Map<String, String>,
    selectedDay: LocalDate,
    zone: ZoneId,
    togetherState: TogetherUiState,
    uiState: State<TogetherTimelineUiState>,
    session: TogetherSession,
    babiesById: Map<String, CloudBaby>,
    readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    scopedLaunchNonce: MutableState<Long>,
    scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
    deletingTarget: MutableState<Pair<String, CloudEvent>?>,
    firstName: String,
    secondName: String,
    firstBaby: CloudBaby,
    secondBaby: CloudBaby,
    activeLoading: Boolean,
    timelineController: TogetherTimelineController,
    positioned: MutableState<Boolean>,
    scopeFilter: TogetherTimelineScopeFilter,
    refresh: PullRefresh,
    firstDayState: TogetherBabyDayState,
    secondDayState: TogetherBabyDayState,
    pickingDate: MutableState<Boolean>,
    today: LocalDate,
    selectedScopeIndex: Int
) {
  // The controls take their natural height and the list takes the rest through weight(1f), so the
  // header stays put while only the list scrolls.
  Column(
      modifier = Modifier.fillMaxSize().testTag("together-timeline"),
  ) {
    // Background comes before padding in the modifier chain, so the fill spans the full width
    // including the 16dp side insets.
    Column(
        modifier = Modifier.fillMaxWidth()
            .testTag("timeline-controls")
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically
      ) {
        // Tapping the day label only sets pickingDate; showing the picker is left to whoever
        // observes that state. The weight fills whatever width the arrow group leaves, and
        // stateDescription exposes the ISO form of the date (yyyy-MM-dd from LocalDate.toString)
        // to accessibility.
        TextButton(
            onClick = { pickingDate.value = true },
            modifier = Modifier.weight(1f)
                .heightIn(min = 48.dp)
                .testTag("timeline-select-day")
                .semantics {
                  stateDescription = selectedDay.toString()
                },
            contentPadding = PaddingValues(0.dp),
        ) {
          SelectedDayLabel(selectedDay, today)
        }
        Row(
            modifier = Modifier.background(
                color = BabyLogTheme.colors.controlSurface,
                shape = RoundedCornerShape(12.dp)
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
          // Stepping back has no lower bound here; every day change goes through the controller
          // together with the zone, so day boundaries follow that zone.
          IconButton(
              onClick = { timelineController.selectDay(selectedDay.minusDays(1), zone) },
              modifier = Modifier.size(48.dp).testTag("timeline-previous-day"),
          ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "前一天")
          }
          // Disabled when the selected day already equals today, so it only acts as a jump back
          // from another day.
          TextButton(
              onClick = { timelineController.selectDay(today, zone) },
              modifier = Modifier.size(48.dp).testTag("timeline-today"),
              enabled = selectedDay != today,
              contentPadding = PaddingValues(0.dp),
          ) {
            Text(
                text = "今天",
                style = MaterialTheme.typography.titleSmall,
            )
          }
          // Enabled only while selectedDay is before today, so forward navigation stops at today.
          // For example, from yesterday one tap lands on today and disables the button.
          IconButton(
              onClick = { timelineController.selectDay(selectedDay.plusDays(1), zone) },
              modifier = Modifier.size(48.dp).testTag("timeline-next-day"),
              enabled = selectedDay < today,
          ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "后一天")
          }
        }
      }
      Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        // Tab order is fixed: index 0 is both babies, 1 is the first baby, 2 is the second. Test
        // tags embed each baby's id, so they stay distinct per baby.
        TogetherScopeSelector(
            tabs = listOf("全部", firstName, secondName),
            selectedIndex = selectedScopeIndex,
            testTags = listOf(
                "together-timeline-filter-all",
                "together-timeline-filter-${firstBaby.id}",
                "together-timeline-filter-${secondBaby.id}"
            ),
            onSelect = { selected ->
              timelineController.selectScopeFilter(
                  when (selected) {
                    // Maps the tab index back to a filter; any index other than 1 or 2 falls back
                    // to All.
                    1 -> TogetherTimelineScopeFilter.Single(firstBaby.id)
                    2 -> TogetherTimelineScopeFilter.Single(secondBaby.id)
                    else -> TogetherTimelineScopeFilter.All
                  },
                  zone
              )
            },
            modifier = Modifier.weight(1f)
        )
        // Disabled while activeLoading is true, so a second refresh cannot start while one is
        // running; the banner's retry uses the same refresh.start.
        IconButton(
            onClick = refresh.start,
            modifier = Modifier.size(48.dp).testTag("together-timeline-refresh"),
            enabled = !activeLoading,
        ) {
          Icon(Icons.Default.Refresh, contentDescription = "刷新协同时间线")
        }
      }
      // The display-mode selector and category chips exist only when the timeline is filtered to
      // one baby.
      if (scopeFilter is TogetherTimelineScopeFilter.Single) {
        // Chip options come from the baby's effective profile. remember is keyed on baby.raw, so
        // the option list is rebuilt only when that raw profile changes.
        val baby = effectiveProfileFor(babiesById, uiState, scopeFilter.babyId)
        val options = remember(baby.raw) { TimelineFilter.availableFor(baby.raw) }
        // The stored category name is resolved against this baby's available options; each chip
        // below is marked selected by equality with the result.
        val selectedCategory = TimelineFilter.normalizedSelection(
            uiState.value.singleCategoryFilterName,
            options
        )
        // The mode is stored as a string, and any value other than "day" is shown as the list tab
        // (index 0).
        CapsuleSelector(
            options = listOf("明细", "分布"),
            selectedIndex = if (uiState.value.singleDisplayMode == "day") 1 else 0,
            onSelect = { index ->
              timelineController.selectSingleDisplayMode(
                  if (index == 1) {
                    "day"
                  } else {
                    "list"
                  }
              )
            },
            testTags = listOf("timeline-mode-list", "timeline-mode-day")
        )
        // Category chips apply only to the list layout, so they are hidden in distribution mode.
        if (uiState.value.singleDisplayMode != "day") {
          LazyRow(
              modifier = Modifier.fillMaxWidth().testTag("timeline-filter-strip"),
              horizontalArrangement = Arrangement.spacedBy(4.dp)
          ) {
            // Items are keyed by option.name, so names must be unique among the options, because
            // LazyRow rejects duplicate keys.
            items(
                options,
                key = { option -> option.name },
            ) { option ->
              val selected = option == selectedCategory
              // Tapping the selected chip sends ALL.name, clearing the filter, while tapping any
              // other chip replaces the selection. For example, with one category active, tapping
              // it again returns to all categories.
              FilterChip(
                  selected = selected,
                  onClick = {
                    timelineController.selectSingleCategoryFilter(if (selected) TimelineFilter.ALL.name else option.name)
                  },
                  label = {
                    Text(
                        text = option.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                  },
                  modifier = Modifier.testTag("timeline-filter-${option.name}"),
              )
            }
          }
        }
      }
      // A 2dp bar appears while any load is active; the same flag disables refresh and retry.
      if (activeLoading) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
                .height(2.dp)
                .testTag("timeline-loading"),
        )
      }
      when (scopeFilter) {
        TogetherTimelineScopeFilter.All -> {
          // Each baby adds a line only if its state refers to selectedDay, so a state left over
          // from another day is ignored. It must also have an error or have finished loading with
          // truncated results, so a truncated state that is still loading reports nothing. When
          // both apply, the error text is used instead of the truncation notice.
          val incomplete = buildList {
            if (firstDayState.day == selectedDay &&
                (firstDayState.error != null ||
                    (!firstDayState.loading && firstDayState.truncated))
            ) {
              add(
                  "$firstName：${firstDayState.error ?: "这一天的记录尚未完整，当前只显示已加载内容。"}"
              )
            }
            if (secondDayState.day == selectedDay &&
                (secondDayState.error != null ||
                    (!secondDayState.loading && secondDayState.truncated))
            ) {
              add(
                  "$secondName：${secondDayState.error ?: "这一天的记录尚未完整，当前只显示已加载内容。"}"
              )
            }
          }
          // Both babies' lines are joined with newlines into one banner, and the retry action
          // reuses refresh.start, disabled during loading.
          if (incomplete.isNotEmpty()) {
            // The tone is ERROR if either baby has an error for the selected day, even when the
            // other line only reports truncation.
            StatusBanner(
                message = incomplete.joinToString("\n"),
                modifier = Modifier.testTag("timeline-day-incomplete"),
                tone = if ((firstDayState.day == selectedDay && firstDayState.error != null) ||
                    (secondDayState.day == selectedDay && secondDayState.error != null)
                ) {
                  BannerTone.ERROR
                } else {
                  BannerTone.INFO
                },
                actionLabel = "重试",
                actionEnabled = !activeLoading,
                onAction = refresh.start,
            )
          }
        }

        is TogetherTimelineScopeFilter.Single -> {
          // A missing map entry is replaced by a fresh TogetherBabyDayState for that id, so the
          // checks below always run on a non-null state.
          val dayState = uiState.value.babies[scopeFilter.babyId]
              ?: TogetherBabyDayState(scopeFilter.babyId)
          // Same visibility rule as the both-babies banner, but the tone depends only on this
          // baby's error.
          if (dayState.day == selectedDay &&
              (dayState.error != null || (!dayState.loading && dayState.truncated))
          ) {
            StatusBanner(
                message = dayState.error ?: "这一天的记录尚未完整，当前只显示已加载内容。",
                modifier = Modifier.testTag("timeline-day-incomplete"),
                tone = if (dayState.error != null) BannerTone.ERROR else BannerTone.INFO,
                actionLabel = "重试",
                actionEnabled = !activeLoading,
                onAction = refresh.start,
            )
          }
        }
      }
    }
    // Hairline separator between the fixed controls and the scrolling list.
    HorizontalDivider(
        thickness = 0.75.dp,
        color = BabyLogTheme.colors.hairline
    )
    // weight(1f) gives the list all height left below the controls. listState is shared with the
    // jump button and the distribution item, so their scrolling moves this list.
    LazyColumn(
        modifier = Modifier.weight(1f)
            .fillMaxWidth()
            .testTag("cloud-timeline"),
        state = listState,
        contentPadding = PaddingValues(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 20.dp),
    ) {
      when (val view = presentation) {
        is TogetherTimelinePresentation.All -> {
          // Date-only records are gathered into one leading item with the stable key "date-only",
          // added only when there are any.
          if (view.value.dateOnly.isNotEmpty()) {
            item(key = "date-only") {
              // The builder returns a lambda that takes the item scope, so it is invoked with
              // this, the LazyItemScope of the row.
              TogetherTimelineItemContent(
                  view.value, displayNames, selectedDay, zone, togetherState, uiState, session, babiesById,
                  readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, deletingTarget,
              )(this)
            }
          }
          // Row keys come from item.key, so they must be unique across the list and must not
          // collide with "date-only" or "empty".
          items(
              view.value.items,
              key = { item -> item.key },
          ) { item ->
            val baby = if ((item as? TogetherTimelineAllItem.BabyGroup)?.babyId == secondBaby.id) secondBaby else firstBaby
            // The baby passed in is secondBaby only for a BabyGroup carrying the second baby's id;
            // every other row gets firstBaby, which the row uses only as a name fallback for
            // groups.
            AllBabiesGlobalEventItem(
                item, baby, selectedDay, zone, togetherState, session, babiesById, uiState, displayNames,
                readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, deletingTarget,
            )
          }
          // The empty state appears only when there are no rows, no date-only records and no
          // active load, so it does not flash while data is still arriving.
          if (view.value.items.isEmpty() &&
              view.value.dateOnly.isEmpty() &&
              !activeLoading
          ) {
            item(key = "empty") {
              TogetherTimelineEmptyState(TimelineFilter.ALL)(this)
            }
          }
        }

        is TogetherTimelinePresentation.Single -> {
          // getValue throws NoSuchElementException when displayNames has no entry for this baby,
          // so callers must supply a name for every baby that can be shown singly.
          val title = view.value.babyId.let { displayNames.getValue(it) }
          val dayState = uiState.value.babies[view.value.babyId] ?: TogetherBabyDayState(
              view.value.babyId
          )
          // Whether the selected day is complete for this baby is computed once and used only by
          // the distribution item.
          val completeDay = dayState.isCompleteFor(selectedDay, zone)
          // In distribution mode the whole list is one keyed item; the summary, date-only and
          // group rows below are not emitted.
          if (uiState.value.singleDisplayMode == "day") {
            item(key = "distribution") {
              // Besides the data, the distribution item receives the controller, the positioned
              // flag, the coroutine scope, listState and headerCount, so it can act on the list's
              // scroll state.
              TogetherDayTimelineItem(
                  view.value, selectedDay, zone, completeDay, togetherState, uiState, session, babiesById,
                  readOnlyDetailTarget, displayNames, scopedLaunchNonce, scopedEditorRequest, view.value.babyId,
                  timelineController, positioned, scope, listState, headerCount,
              )(this)
            }
          } else {
            // The summary row is added only when summaryText is non-null.
            view.value.summaryText?.let { summary ->
              item(key = "summary") {
                Text(
                    text = summary,
                    modifier = Modifier.fillMaxWidth()
                        .background(BabyLogTheme.colors.panelSurface)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = BabyLogTheme.colors.brandAccent
                )
              }
            }
            // In single mode, date-only records come from the projection rather than from the
            // presentation itself.
            if (view.value.projection.dateOnly.isNotEmpty()) {
              item(key = "date-only") {
                TogetherTimelineDayItem(
                    view.value, view.value.babyId, title, selectedDay, zone, togetherState, uiState, session, babiesById,
                    readOnlyDetailTarget, displayNames, scopedLaunchNonce, scopedEditorRequest, deletingTarget,
                )(this)
              }
            }
            // Each group card gets per-event permission checks and actions bound to this baby's
            // id. A read-only view labels the event with the baby's display title.
            items(
                view.value.groups,
                key = { group -> group.key },
            ) { group ->
              TogetherScopedGroupCard(
                  babyId = view.value.babyId,
                  babyName = title,
                  group = group,
                  selectedDay = selectedDay,
                  zone = zone,
                  canEditEvent = { event -> canEdit(togetherState, session, uiState, babiesById, view.value.babyId, event) },
                  canCopyEvent = { event -> canCopy(togetherState, uiState, babiesById, view.value.babyId, event) },
                  onEdit = { event ->
                      openEdit(displayNames, togetherState, session, uiState, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, view.value.babyId, event)
                  },
                  onDelete = { event -> requestDelete(togetherState, session, uiState, babiesById, deletingTarget, view.value.babyId, event) },
                  onCopy = { event ->
                      openCopy(togetherState, selectedDay, zone, uiState, babiesById, scopedLaunchNonce, scopedEditorRequest, view.value.babyId, event)
                  },
                  onViewReadOnly = { event -> readOnlyDetailTarget.value = title to event },
              )
            }
            // Same empty rule as the both-babies list: no groups, no date-only records and no load
            // in progress.
            if (view.value.groups.isEmpty() &&
                view.value.projection.dateOnly.isEmpty() &&
                !activeLoading
            ) {
              // This block runs in the LazyListScope builder, which is not composable, so remember
              // cannot be used and the options are recomputed here.
              val emptyBaby = effectiveProfileFor(babiesById, uiState, view.value.babyId)
              val options = TimelineFilter.availableFor(emptyBaby.raw)
              val selected = TimelineFilter.normalizedSelection(
                  uiState.value.singleCategoryFilterName,
                  options
              )
              item(key = "empty") {
                // The empty state receives the normalized selected category, so its message
                // matches the chip that is currently active.
                TogetherTimelineEmptyState(selected)(this)
              }
            }
          }
        }

        // With no presentation the list stays empty while the controls above still render.
        null -> Unit
      }
    }
  }
  // True once the last event row has scrolled out of view
  val latestHidden by remember(
      itemCount,
      headerCount
  ) { derivedStateOf { itemCount > 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == headerCount + itemCount - 1 } } }
  // Shown only outside distribution mode, when there are event rows and the last one is not among
  // the visible items. For example, with headerCount 2 and itemCount 5, the target index is 6; if
  // only items 0 to 4 are visible, the button appears.
  if (!isDayDistribution && latestHidden && itemCount > 0) {
    // animateScrollToItem is a suspend function, so it is launched in the passed coroutine scope
    // and scrolls to the same last-row index that latestHidden checks.
    FilledTonalButton(
        onClick = { scope.launch { listState.animateScrollToItem(headerCount + itemCount - 1) } },
        modifier = Modifier.align(Alignment.BottomCenter)
            .padding(bottom = 16.dp)
            .testTag("timeline-latest"),
    ) {
      Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
    }
  }
}

/** One row of the both-babies timeline: a record the pair shares, or one baby's group. */
@Composable
private fun AllBabiesGlobalEventItem(
    item: TogetherTimelineAllItem,
    baby: CloudBaby,
    selectedDay: LocalDate,
    zone: ZoneId,
    togetherState: TogetherUiState,
    session: TogetherSession,
    babiesById: Map<String, CloudBaby>,
    uiState: State<TogetherTimelineUiState>,
    displayNames: Map<String, String>,
    readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>,
    scopedLaunchNonce: MutableState<Long>,
    scopedEditorRequest: MutableState<TogetherScopedEditorRequest?>,
    deletingTarget: MutableState<Pair<String, CloudEvent>?>,
) {
    // The four lambdas bind the shared helpers to this row's context and take the baby id per
    // call, so shared pairs and baby groups route actions identically.
    val edit: (String, CloudEvent) -> Unit = { babyId, event ->
        openEdit(displayNames, togetherState, session, uiState, babiesById, readOnlyDetailTarget, scopedLaunchNonce, scopedEditorRequest, babyId, event)
    }
    val delete: (String, CloudEvent) -> Unit = { babyId, event -> requestDelete(togetherState, session, uiState, babiesById, deletingTarget, babyId, event) }
    val copy: (String, CloudEvent) -> Unit = { babyId, event ->
        openCopy(togetherState, selectedDay, zone, uiState, babiesById, scopedLaunchNonce, scopedEditorRequest, babyId, event)
    }
    // The read-only label is looked up per baby and falls back to an empty name when displayNames
    // has no entry.
    val view: (String, CloudEvent) -> Unit = { babyId, event -> readOnlyDetailTarget.value = displayNames[babyId].orEmpty() to event }
    // For a shared pair, edit and copy permissions are evaluated separately for each event against
    // its own baby id, so one side can allow editing while the other does not. A baby group's name
    // falls back to baby.name when displayNames has no entry.
    when (item) {
        is TogetherTimelineAllItem.CombinedPair -> TogetherCombinedTimelineRow(
            item.pair, displayNames[item.pair.firstEvent.babyId].orEmpty(), displayNames[item.pair.secondEvent.babyId].orEmpty(), zone,
            canEdit(togetherState, session, uiState, babiesById, item.pair.firstEvent.babyId, item.pair.firstEvent),
            canCopy(togetherState, uiState, babiesById, item.pair.firstEvent.babyId, item.pair.firstEvent),
            canEdit(togetherState, session, uiState, babiesById, item.pair.secondEvent.babyId, item.pair.secondEvent),
            canCopy(togetherState, uiState, babiesById, item.pair.secondEvent.babyId, item.pair.secondEvent),
            edit, delete, copy, view,
        )
        is TogetherTimelineAllItem.BabyGroup -> TogetherScopedGroupCard(
            babyId = item.babyId,
            babyName = displayNames[item.babyId] ?: baby.name,
            group = item.group,
            selectedDay = selectedDay,
            zone = zone,
            canEditEvent = { event -> canEdit(togetherState, session, uiState, babiesById, item.babyId, event) },
            canCopyEvent = { event -> canCopy(togetherState, uiState, babiesById, item.babyId, event) },
            onEdit = { edit(item.babyId, it) },
            onDelete = { delete(item.babyId, it) },
            onCopy = { copy(item.babyId, it) },
            onViewReadOnly = { view(item.babyId, it) },
        )
    }
}
