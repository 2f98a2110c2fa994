package com.briteto.babylog.cloud.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
 * the composable body with the box scope, composer and change flags.
 */
private class HomeTabBoxContent(
    private val laidOutState: MutableState<Boolean>,
    private val baby: CloudBaby,
    private val birth: LocalDate,
    private val cloudState: CloudState,
    private val actions: RecordActions,
    private val model: CloudViewModel,
    private val status: HomeStatus,
    private val loadingEmptyTimeline: Boolean,
    private val timerState: State<NursingTimerState>,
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
    private val otherRecordsState: MutableState<Boolean>) : Function3<BoxScope, Composer, Int, Unit> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(box: BoxScope, composer: Composer, i: Int) {
    val `$dirty` = i
    // When the composer is skipping and the flags match this mask, the whole body is skipped and
    // the previous list stays as it was.
    if (`$dirty` and 0b0001_0001 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    // Start and end are gated by the same check, so trace events stay paired.
    if (isTraceInProgress()) {
      traceEventStart(1166205540, `$dirty`, -1,
          "com.briteto.babylog.cloud.ui.HomeTab.<anonymous> (CloudRecordsTabs.kt:139)")
    }
    // Marks the home list as laid out once it has been positioned.
    composer.startReplaceGroup(5004770)
    val laidOutChanged = composer.changed(laidOutState)
    var onPositioned = composer.rememberedValue()
    // The callback is rebuilt only when a different laidOutState instance arrives, so the modifier
    // keeps the same lambda across recompositions.
    if (laidOutChanged || onPositioned == Composer.Empty) {
      onPositioned = { _: LayoutCoordinates -> laidOutState.value = true }
      composer.updateRememberedValue(onPositioned)
    }
    composer.endReplaceGroup()
    val tmp0_modifier = Modifier.fillMaxSize().onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit)
        .testTag("cloud-home")
    // Top padding is zero, and the 80.dp bottom padding keeps space after the last item.
    val tmp1_contentPadding = PaddingValues(BabyLogSpacing.page, 0.dp, BabyLogSpacing.page, 80.dp)
    val tmp2_verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg)
    composer.startReplaceGroup(-1224400529)
    // The non-short-circuit `or` runs every changed check on each pass, which keeps the composer's
    // stored slots in a fixed order. A change in any listed input rebuilds the list content.
    val tmp3_rememberedValue =
        composer.changedInstance(baby) or composer.changedInstance(birth) or
        composer.changedInstance(cloudState) or
        composer.changed(actions) or
        composer.changedInstance(model) or
        composer.changedInstance(status) or
        composer.changed(loadingEmptyTimeline) or
        composer.changed(timerState) or
        composer.changedInstance(now) or
        composer.changed(writable) or
        composer.changed(enabled) or
        composer.changed(flash) or
        composer.changedInstance(trackingTypes) or
        composer.changed(stacked) or
        composer.changedInstance(zone) or
        composer.changedInstance(supplementsEntry) or
        composer.changedInstance(recordEntry) or
        composer.changed(showFood) or
        composer.changed(months) or
        composer.changed(showNursingShortcut) or
        composer.changed(shortcutKey) or
        composer.changedInstance(shortcutPreferences) or
        composer.changed(shortcutDismissedState)
    var tmp4_rememberedValue = composer.rememberedValue()
    if (tmp3_rememberedValue || tmp4_rememberedValue == Composer.Empty) {
      val tmp5 = { `$this$LazyColumn`: LazyListScope ->
        buildLazyColumn(cloudState, baby, birth, actions, model, trackingTypes, status, stacked, loadingEmptyTimeline,
            now, writable, enabled, timerState, flash, zone, supplementsEntry, recordEntry, showNursingShortcut,
            showFood, months, otherRecordsState, shortcutKey, shortcutPreferences, shortcutDismissedState,
            `$this$LazyColumn`)
        Unit
      }
      // Storing the lambda lets recompositions with unchanged inputs hand LazyColumn the same
      // content instance.
      composer.updateRememberedValue(tmp5)
      tmp4_rememberedValue = tmp5
    }
    val tmp6_content = tmp4_rememberedValue as LazyListScope.() -> Unit
    composer.endReplaceGroup()
    LazyColumn(tmp0_modifier, null, tmp1_contentPadding, false, tmp2_verticalArrangement, null, null, false, null,
        tmp6_content, composer, 24960, 490)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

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
      timerState: State<NursingTimerState>,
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
    // Item keys are fixed strings and must stay unique within the list. The header, add and
    // vaccine-reminder items appear in every window.
    `$this$LazyColumn`.item(key = "header", contentType = null, content = composableLambdaInstance(-1970325511, true,
        HeaderItem(baby, birth, cloudState, actions)))
    // Older windows show a historical banner instead of the status sections.
    val isHistoricalWindow = cloudState.windowIndex > 1
    // With windowIndex 2 the items are header, historical, add and vaccine-reminder. With 0 or 1
    // they are header, status, lower-status, add and vaccine-reminder.
    if (isHistoricalWindow) {
      `$this$LazyColumn`.item(key = "historical", contentType = null, content = composableLambdaInstance(442034068,
          true, HistoricalItem(cloudState, model)))
    }
    if (!isHistoricalWindow) {
      `$this$LazyColumn`.item(key = "status", contentType = null, content = composableLambdaInstance(-1628713141,
          true, StatusItem(trackingTypes, status, stacked, model, birth, loadingEmptyTimeline, now, writable, enabled,
              actions, timerState, flash)))
    }
    if (!isHistoricalWindow) {
      `$this$LazyColumn`.item(key = "lower-status", contentType = null, content = composableLambdaInstance(
          -2139725300, true, LowerStatusItem(model, status, loadingEmptyTimeline, now, zone, trackingTypes,
              supplementsEntry, actions, flash)))
    }
    `$this$LazyColumn`.item(key = "add", contentType = null, content = composableLambdaInstance(-623928720, true,
        AddItem(writable, recordEntry, enabled, stacked, showNursingShortcut, actions, trackingTypes,
            showFood, months, otherRecordsState, model, shortcutKey, shortcutPreferences, shortcutDismissedState)))
    // The vaccine reminder is always the last item.
    `$this$LazyColumn`.item(key = "vaccine-reminder", contentType = null, content = composableLambdaInstance(
        -1134940879, true, VaccineReminderItem(model, baby, actions)))
  }
}
