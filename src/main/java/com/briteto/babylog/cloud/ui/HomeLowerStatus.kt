/*
 * Renders the lower half of the home screen: a supplement card and a diaper-interval card, plus a
 * separate vaccine reminder for plans due within a week. Both composables collect view-model flows
 * with lifecycle awareness. Each starts a load from a LaunchedEffect, then derives what to display
 * from the collected state. The two cards sit side by side, or are stacked when the font scale is
 * large.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.supplements.SupplementHomeCard
import com.briteto.babylog.telemetry.ui.TelemetryEntryHandle
import com.briteto.babylog.telemetry.ui.telemetryEntry
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CategoryKicker
import com.briteto.babylog.ui.ParentDateText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@Composable
internal fun HomeLowerStatus(
    model: CloudViewModel,
    status: HomeStatus,
    sleeping: Boolean,
    now: Instant,
    zone: ZoneId,
    types: Set<String>,
    entry: TelemetryEntryHandle,
    actions: RecordActions,
    diaperFlash: Int?
) {
    val freeSupplements by model.freeSupplements.state.collectAsStateWithLifecycle()
    val cloudState by model.cloud.collectAsStateWithLifecycle()
    val today = now.atZone(zone).toLocalDate()
    // The effect re-runs when the scope, the calendar day, the zone or the busy flag changes, so
    // crossing midnight triggers a new refresh. It does nothing while busy or when the scope is
    // null.
    LaunchedEffect(freeSupplements.scope, today, zone, freeSupplements.busy) {
        if (!freeSupplements.busy) {
            freeSupplements.scope?.let { scope -> model.freeSupplements.refreshTodayIfNeeded(scope, now, zone) }
        }
    }
    // visibleToday takes no arguments, so these keys alone decide when the cached list is
    // recomputed.
    val todaySupplements = remember(cloudState, freeSupplements, today, zone) {
        model.freeSupplements.visibleToday()
    }
    // The card needs the "medication" type enabled and either current supplement metadata or
    // entries for today. The same flag also switches the diaper card to compact mode.
    val showSupplements = "medication" in types && (
        freeSupplements.metadata?.current.orEmpty().isNotEmpty() || todaySupplements.isNotEmpty()
    )
    val diaperEvent = status.diaper
    // Events stamped after now are excluded, while one exactly at now is kept. Among equal
    // timestamps, maxByOrNull keeps the first.
    val latestDiaper = cloudState.events.filter { it.type == "diaper" && !it.deleted && !it.timestamp.isAfter(now) }.maxByOrNull { it.timestamp }
    // "diaper_type" is read first and "type" is the fallback.
    val diaperKind = latestDiaper?.data?.text("diaper_type") ?: latestDiaper?.data?.text("type")
    // An unrecognised kind on an existing event gets a generic label. No event at all gives an
    // empty summary.
    val diaperSummary = when (diaperKind) {
        "pee" -> "尿尿"
        "poop" -> "便便"
        "both" -> "尿尿 + 便便"
        else -> if (latestDiaper == null) "" else "换尿布记录"
    }
    // Wrapping the card in a lambda lets both layouts share one configuration while passing
    // different modifiers.
    val diaperCard: @Composable (Modifier) -> Unit = { modifier ->
        DiaperIntervalCard(
            event = diaperEvent,
            status = status,
            sleeping = sleeping,
            now = now,
            latestSummary = diaperSummary,
            compact = showSupplements,
            modifier = modifier,
            flash = diaperFlash
        )
    }
    // With enlarged fonts the cards are stacked instead of placed side by side.
    val largeLayout = LocalDensity.current.fontScale >= 1.3f

    // For example, a font scale of 1.3 stacks the cards, but 1.25 keeps them in a row.
    if (largeLayout) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (showSupplements) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .telemetryEntry(entry, !cloudState.loading),
                    contentAlignment = Alignment.TopStart
                ) {
                    SupplementHomeCard(
                        model = model,
                        now = now,
                        zone = zone,
                        onOpen = actions.openSupplements,
                        onTemporary = { actions.add("medication") }
                    )
                }
            }
            if ("diaper" in types) {
                diaperCard(Modifier.fillMaxWidth())
            }
        }
    } else {
        // IntrinsicSize.Min sizes the row to its tallest child, so the diaper card's fillMaxHeight
        // matches the supplement card's height. Both cards have weight 1, so they split the width
        // evenly, and a lone card fills it.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (showSupplements) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .telemetryEntry(entry, !cloudState.loading),
                    contentAlignment = Alignment.TopStart
                ) {
                    SupplementHomeCard(
                        model = model,
                        now = now,
                        zone = zone,
                        onOpen = actions.openSupplements,
                        onTemporary = { actions.add("medication") }
                    )
                }
            }
            if ("diaper" in types) {
                diaperCard(Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}

@Composable
internal fun HomeVaccineReminder(model: CloudViewModel, baby: CloudBaby, onOpen: () -> Unit) {
    val growth by model.freeGrowth.plans.collectAsStateWithLifecycle()
    val cloudState by model.cloud.collectAsStateWithLifecycle()
    // requiresVerification is read when the effect launches but is not a key. A change to it alone
    // does not reload the plans.
    LaunchedEffect(baby.id, model.repository.selectionVersion) {
        if (!cloudState.requiresVerification) model.freeGrowth.loadPlans()
    }
    // LocalDate.now uses the system default zone, unlike HomeLowerStatus, which receives its zone.
    val today = LocalDate.now()
    // Plans are ignored unless the scope is current and they belong to this baby.
    val activeState = growth.takeIf { model.freeGrowth.hasCurrentScope && it.babyId == baby.id }
    // Past plans are kept, so an overdue plan can win. Plans up to and including day 7 from today
    // qualify, and the earliest plannedAt is chosen.
    val next = activeState?.plans
        ?.filter { !it.deleted && !it.date().isAfter(today.plusDays(7)) }
        ?.minByOrNull { it.plannedAt }
    if (next != null) {
        BabyLogCard(
            modifier = Modifier.testTag("home-vaccine-plan"),
            surface = BabyLogTheme.colors.tone(CareCategory.VACCINE).soft,
            onClick = onOpen
        ) {
            CategoryKicker("接种安排", CareCategory.VACCINE)
            // The dose suffix is added only when doseNumber is non-null.
            Text(next.name + next.doseNumber.takeIf { it != null }?.let { " 第${it}剂" }.orEmpty(), style = MaterialTheme.typography.titleMedium)
            // An appointment is overdue once its date is before today. Other plans are overdue
            // only when a window end exists and has passed, so a null window end never counts as
            // overdue.
            val overdue = if (next.planType == "appointment") next.date().isBefore(today) else next.windowEnd()?.isBefore(today) == true
            Text(
                if (overdue) "安排时间已过，请和接种门诊确认" else "${ParentDateText.shortDate(next.date())} · ${if (next.planType == "appointment") "已预约" else "接种窗口"}",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
