/*
 * Renders the home tab as one full-size scrolling list. Invoking an instance composes a
 * LazyColumn, sets the shared laidOutState to true once the list is positioned, and hands the list
 * scope to buildLazyColumn. That method adds keyed items in a fixed order: the header, then either
 * a historical banner or the two status sections depending on cloudState.windowIndex, then the
 * add-records item and the vaccine reminder. Several items are built as objects from their inputs
 * and then invoked with the item scope.
 */
package com.briteto.babylog.cloud.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.ui.BabyLogSpacing
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Content of the home tab's box. It holds every input the list needs, so one instance can run as
 * the composable body with the box scope.
 */
internal class HomeTabBoxContent(
    private val laidOutState: MutableState<Boolean>,
    private val baby: CloudBaby,
    private val birth: LocalDate,
    private val cloudState: CloudState,
    private val actions: RecordActions,
    private val model: CloudViewModel,
    private val status: HomeStatus,
    private val loadingEmptyTimeline: Boolean,
    private val timerState: State<NursingTimerState?>,
    private val now: Instant,
    private val writable: Boolean,
    private val enabled: Boolean,
    private val flash: Pair<String, Int>?,
    private val trackingTypes: Set<String>,
    private val stacked: Boolean,
    private val zone: ZoneId,
    private val supplementsEntry: TelemetryEntryHandle,
    private val recordEntry: TelemetryEntryHandle,
    private val showFood: Boolean,
    private val months: Long,
    private val showNursingShortcut: Boolean,
    private val shortcutKey: String,
    private val shortcutPreferences: SharedPreferences,
    private val shortcutDismissedState: MutableState<Boolean>,
    private val otherRecordsState: MutableState<Boolean>) {
  /**
   * Only the State and MutableState fields can change after construction; every other value stays
   * as passed in, so changing one of them needs a new instance.
   */
  @Composable
  operator fun invoke(box: BoxScope) {
    // Marks the home list as laid out once it has been positioned. The callback is rebuilt only
    // when a different laidOutState instance arrives, so the modifier keeps the same lambda across
    // recompositions.
    val onPositioned = remember(laidOutState) { { _: LayoutCoordinates -> laidOutState.value = true } }
    // Content padding sits inside the scrolled area: page spacing on the left and right, none on
    // top and 80 dp after the last item, with lg spacing between items.
    LazyColumn(
        Modifier.fillMaxSize().onGloballyPositioned(onPositioned).testTag("cloud-home"),
        contentPadding = PaddingValues(BabyLogSpacing.page, 0.dp, BabyLogSpacing.page, 80.dp),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg),
    ) {
        // Arguments are matched by position, and their order differs from the constructor's, so
        // each must line up with buildLazyColumn's parameter list; adjacent Booleans such as
        // showNursingShortcut and showFood would still compile if swapped.
        buildLazyColumn(cloudState, baby, birth, actions, model, trackingTypes, status, stacked, loadingEmptyTimeline,
            now, writable, enabled, timerState, flash, zone, supplementsEntry, recordEntry, showNursingShortcut,
            showFood, months, otherRecordsState, shortcutKey, shortcutPreferences, shortcutDismissedState, this)
    }
  }

  /**
   * Each key is a fixed string. Keys must stay unique within the list, and they let an item keep
   * its identity when the banner or status items appear or disappear.
   */
  private fun buildLazyColumn(
      cloudState: CloudState,
      baby: CloudBaby,
      birth: LocalDate,
      actions: RecordActions,
      model: CloudViewModel,
      trackingTypes: Set<String>,
      status: HomeStatus,
      stacked: Boolean,
      loadingEmptyTimeline: Boolean,
      now: Instant,
      writable: Boolean,
      enabled: Boolean,
      timerState: State<NursingTimerState?>,
      flash: Pair<String, Int>?,
      zone: ZoneId,
      supplementsEntry: TelemetryEntryHandle,
      recordEntry: TelemetryEntryHandle,
      showNursingShortcut: Boolean,
      showFood: Boolean,
      months: Long,
      otherRecordsState: MutableState<Boolean>,
      shortcutKey: String,
      shortcutPreferences: SharedPreferences,
      shortcutDismissedState: MutableState<Boolean>,
      `$this$LazyColumn`: LazyListScope) {
    `$this$LazyColumn`.item(key = "header") { HomeTabHeaderItem(baby, birth, cloudState, actions)(this) }
    // Older windows show a historical banner instead of the status sections.
    val isHistoricalWindow = cloudState.windowIndex > 1
    // For example, windowIndex 2 shows only the banner, while 1 or 0 skips it and shows both
    // status items.
    if (isHistoricalWindow) {
      `$this$LazyColumn`.item(key = "historical") { HistoricalRecordsBanner(cloudState, model) }
    }
    // This check must stay the exact negation of the one above, so that each window shows either
    // the banner or the status cards, never both or neither.
    if (!isHistoricalWindow) {
      `$this$LazyColumn`.item(key = "status") {
          HomeTopCards(status, trackingTypes, stacked, model, birth, loadingEmptyTimeline, now, writable, enabled,
              actions, timerState, flash)
      }
    }
    // Added after the status item, so the lower status section always follows the top cards.
    if (!isHistoricalWindow) {
      `$this$LazyColumn`.item(key = "lower-status") {
          HomeLowerStatusItem(model, status, loadingEmptyTimeline, now, zone, trackingTypes, supplementsEntry, actions, flash)
      }
    }
    // Added in every window; writable and enabled are passed down instead of being used here to
    // hide the item.
    `$this$LazyColumn`.item(key = "add") {
        HomeTabRecordsItem(writable, recordEntry, enabled, stacked, showNursingShortcut, actions, trackingTypes,
            showFood, months, otherRecordsState, model, shortcutKey, shortcutPreferences, shortcutDismissedState)(this)
    }
    // Always the last item, after the add-records section.
    `$this$LazyColumn`.item(key = "vaccine-reminder") { HomeTabVaccineItem(model, baby, actions)(this) }
  }
}
