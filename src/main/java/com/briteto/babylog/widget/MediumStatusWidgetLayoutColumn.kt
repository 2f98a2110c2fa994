/*
 * Lays out the medium status widget as a column. A top row holds the name cell, and the middle
 * content depends on the snapshot's load state. When the state is READY, a bottom row adds the
 * sleep, solid-food and diaper times. The two weighted spacers share the free height equally
 * around the middle content. Every time is formatted by BabyLogStatusWidget.formatClock with the
 * same now and zone, and a stale snapshot adds a small line with its generation time.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun ColumnScope.MediumStatusWidgetLayoutColumn(
    snapshot: WidgetSnapshot,
    fontScale: Float,
    privacyMode: WidgetPrivacyMode,
    now: Instant,
    zone: ZoneId,
    hostPackageName: String,
    stale: Boolean,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // MediumStatusWidgetNameCell returns a value that is invoked with this RowScope, so the
        // name cell is emitted inside the row.
        MediumStatusWidgetNameCell(
            snapshot = snapshot,
            fontScale = fontScale,
            privacyMode = privacyMode,
        )(this)
    }
    Spacer(modifier = GlanceModifier.defaultWeight())
    // NOT_LOADED, EMPTY and EMPTY_14D each show one line of secondary-color text at base size 15,
    // while READY hands the whole snapshot to PrimaryCareHero.
    when (snapshot.loadState) {
        WidgetSnapshotLoadState.NOT_LOADED -> {
            Text(
                text = "未加载",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(15f, fontScale),
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }

        WidgetSnapshotLoadState.EMPTY -> {
            Text(
                text = "还没有记录",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(15f, fontScale),
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }

        WidgetSnapshotLoadState.EMPTY_14D -> {
            Text(
                text = "14天内没有记录",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(15f, fontScale),
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }

        WidgetSnapshotLoadState.READY -> {
            PrimaryCareHero(
                snapshot,
                privacyMode,
                now,
                zone,
                fontScale,
                false,
                hostPackageName
            )
        }
    }
    Spacer(modifier = GlanceModifier.defaultWeight())
    // The bottom row of times appears only for READY, so empty or unloaded snapshots show just the
    // message between the spacers.
    if (snapshot.loadState == WidgetSnapshotLoadState.READY) {
        // Fallback shown for values that have no record
        val nowLabel = if (snapshot.bounded14d) "14天内无" else "--"
        // During an ongoing sleep the cell shows when it began. Otherwise it shows the last wake
        // time, and with neither time it shows nowLabel.
        val sleepLabel = if (snapshot.sleep.ongoingStartAt != null) "入睡" else "醒来"
        val sleepValue = if (snapshot.sleep.ongoingStartAt != null) BabyLogStatusWidget.formatClock(
            snapshot.sleep.ongoingStartAt,
            now,
            zone
        ) else if (snapshot.sleep.lastWakeAt != null) BabyLogStatusWidget.formatClock(
            snapshot.sleep.lastWakeAt,
            now,
            zone
        ) else nowLabel
        val solidValue = snapshot.lastSolidAt?.let { BabyLogStatusWidget.formatClock(it, now, zone) } ?: nowLabel
        // The diaper type label is appended only in DETAILED privacy mode, and only when the type
        // is set, giving the clock string, a space, then the label. Otherwise the cell shows the
        // bare clock, or nowLabel when there is no diaper.
        val diaperValue = snapshot.lastDiaper?.let { diaper ->
            val suffix = if (privacyMode == WidgetPrivacyMode.DETAILED) diaper.diaperType?.label else null
            val clock = BabyLogStatusWidget.formatClock(diaper.at, now, zone)
            if (suffix != null) "$clock $suffix" else clock
        } ?: nowLabel
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MediumStatusWidgetCellRow(
                sleepCellLabel = sleepLabel,
                sleepCellValue = sleepValue,
                fontScale = fontScale,
                solidCellValue = solidValue,
                diaperCellValue = diaperValue,
            )(this)
        }
    }
    // A stale snapshot gets a 2dp gap, then a small tertiary line showing generatedAt, formatted
    // like the other times.
    if (stale) {
        Spacer(modifier = GlanceModifier.height(2.dp))
        Text(
            text = "更新于 " + BabyLogStatusWidget.formatClock(snapshot.generatedAt, now, zone),
            style = TextStyle(
                color = WidgetPalette.tertiaryText,
                fontSize = adaptiveWidgetSp(10f, fontScale)
            ),
            maxLines = 1
        )
    }
}
