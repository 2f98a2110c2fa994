/*
 * Renders the "add record" section of a home-tab lazy list: a status banner for users who cannot
 * write records, or else a grid of quick-record tiles with an optional dismissible nursing
 * shortcut card. HomeTabRecordsItem takes all its inputs at construction and is called with a
 * LazyItemScope. It builds a list of tile lambdas from the factory functions below, chunks that
 * list into rows and gives each tile an equal share of its row. The shortcut card's close button
 * stores the dismissal in SharedPreferences under shortcutKey and mirrors it into
 * shortcutDismissed.
 */
package com.briteto.babylog.cloud.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.telemetry.ui.telemetryEntry
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogSymbol
import com.briteto.babylog.ui.BabyLogType
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.StatusBanner

/**
 * Holds everything the section needs so the list can render it with a single call; the two
 * MutableState fields are shared with the caller, and this item writes to them.
 */
internal class HomeTabRecordsItem(
    private val writable: Boolean,
    private val recordEntry: TelemetryEntryHandle,
    private val enabled: Boolean,
    private val stacked: Boolean,
    private val showNursingShortcut: Boolean,
    private val actions: RecordActions,
    private val trackingTypes: Set<String>,
    private val showFood: Boolean,
    private val months: Long,
    private val otherRecords: MutableState<Boolean>,
    private val model: CloudViewModel,
    private val shortcutKey: String,
    private val shortcutPreferences: SharedPreferences,
    private val shortcutDismissed: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a composable function, taking the lazy
     * item scope as its argument.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            // Returning early skips the whole Column, so a read-only user sees neither the header,
            // the tiles nor the nursing shortcut.
            if (!writable) {
                StatusBanner("你可以查看记录；当前身份不能添加或修改记录。")
                return
            }
            Column(
                modifier = Modifier.telemetryEntry(recordEntry, enabled),
                verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
                horizontalAlignment = Alignment.Start
            ) {
                // The order of the add calls sets the tile order. For example, tracking
                // {"feeding","diaper","medication"} with showFood false gives feeding, diaper,
                // medication, other; with showFood true it gives feeding, feeding-month, diaper,
                // other.
                val tiles = buildList {
                    if ("feeding" in trackingTypes) {
                        add(feedingTile(recordEntry, actions, enabled))
                    }
                    // The month tile needs both showFood and feeding tracking. showFood also hides
                    // the medication tile below, so the two tiles take turns in that slot.
                    if (showFood && "feeding" in trackingTypes) {
                        add(feedingMonthTile(months, recordEntry, actions, enabled))
                    }
                    if ("diaper" in trackingTypes) {
                        add(diaperTile(recordEntry, actions, enabled))
                    }
                    if (!showFood && "medication" in trackingTypes) {
                        add(medicationTile(recordEntry, actions, enabled))
                    }
                    // The other-records tile is added whenever the set has any entry, including
                    // types no tile handles, so {"sleep"} alone yields just this tile.
                    if (trackingTypes.isNotEmpty()) {
                        add(otherRecordsTile(recordEntry, enabled, otherRecords))
                    }
                }
                // With an empty trackingTypes set no tile is built, so the header is skipped and
                // the section is empty.
                if (tiles.isNotEmpty()) {
                    SectionHeader(
                        title = "添加记录",
                        modifier = Modifier.padding(top = BabyLogSpacing.xs),
                        action = model.addRecordsHeaderContent(actions)
                    )
                }
                // Two tiles per row when stacked, four otherwise.
                tiles.chunked(if (stacked) 2 else 4).forEach { rowTiles ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weight 1f splits a row evenly. A short last row stretches its tiles:
                        // five tiles, unstacked, give a row of four and then one tile spanning the
                        // full width.
                        rowTiles.forEach { tileContent ->
                            tileContent(Modifier.weight(1f))
                        }
                    }
                }
                // The card depends only on showNursingShortcut. Dismissing it updates
                // shortcutDismissed but does not read it here.
                if (showNursingShortcut) {
                    // Keyed on recordEntry and actions, the click lambda survives recomposition
                    // and is rebuilt only when either of them changes.
                    val openNursing = remember(recordEntry, actions) {
                        {
                            // The telemetry click is recorded before nursing starts, so it is
                            // logged even if startNursing navigates away.
                            recordEntry.click()
                            actions.startNursing()
                        }
                    }
                    BabyLogCard(
                        onClick = openNursing,
                        padding = PaddingValues(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = BabyLogSymbol.Nursing.vector,
                                contentDescription = "快捷喂奶",
                                modifier = Modifier.telemetryEntry(recordEntry, enabled),
                                tint = BabyLogTheme.colors.brandAccent
                            )
                            Spacer(Modifier.width(BabyLogSpacing.xs))
                            Text(
                                "快捷喂奶",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = BabyLogType.Subheadline.copy(fontWeight = FontWeight.Bold)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "左右乳计时",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = BabyLogTheme.colors.secondaryText,
                                style = BabyLogType.Caption1
                            )
                            // This weighted spacer takes up the leftover width, which pushes the
                            // close button to the end of the row.
                            Spacer(Modifier.weight(1f))
                            // apply() writes the preference in the background. Setting the state
                            // straight afterwards updates the UI without waiting for the write.
                            IconButton(
                                onClick = {
                                    shortcutPreferences.edit()
                                        .putBoolean(shortcutKey, true)
                                        .apply()
                                    shortcutDismissed.value = true
                                },
                                modifier = Modifier.telemetryEntry(recordEntry, enabled)
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.Close,
                                    contentDescription = "关闭快捷喂奶",
                                    tint = BabyLogTheme.colors.secondaryText
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The quick-record tiles, each drawn with the modifier its row gives it. */
internal fun feedingTile(recordEntry: TelemetryEntryHandle, actions: RecordActions, enabled: Boolean): @Composable (Modifier) -> Unit =
    { FeedTileContent(recordEntry, actions, enabled)(it) }

/**
 * Passes months on to the solid-food tile content. The other factories pass only the shared
 * handle, actions and enabled flag.
 */
internal fun feedingMonthTile(months: Long, recordEntry: TelemetryEntryHandle, actions: RecordActions, enabled: Boolean): @Composable (Modifier) -> Unit =
    { SolidTileContent(months, recordEntry, actions, enabled)(it) }

internal fun diaperTile(recordEntry: TelemetryEntryHandle, actions: RecordActions, enabled: Boolean): @Composable (Modifier) -> Unit =
    { DiaperQuickActionTile(recordEntry, actions, enabled)(it) }

internal fun medicationTile(recordEntry: TelemetryEntryHandle, actions: RecordActions, enabled: Boolean): @Composable (Modifier) -> Unit =
    { MedicationQuickActionTile(recordEntry, actions, enabled)(it) }

/**
 * Hands the caller's otherRecords state to the tile instead of actions, which is why this
 * factory's signature differs.
 */
internal fun otherRecordsTile(recordEntry: TelemetryEntryHandle, enabled: Boolean, otherRecords: MutableState<Boolean>): @Composable (Modifier) -> Unit =
    { OtherQuickActionTile(recordEntry, enabled, otherRecords)(it) }

/** The supplement-plan shortcut beside the "add record" title. */
internal fun CloudViewModel.addRecordsHeaderContent(actions: RecordActions): @Composable () -> Unit =
    { SupplementPlanButtonContent(this, actions)() }
