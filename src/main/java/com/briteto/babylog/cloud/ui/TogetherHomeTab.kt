/*
 * Shows the home tab of a two-baby session, with status cards for both babies and the ways to
 * record for both at once or for one of them. The tab finds both babies in the cloud state and
 * pairs each one with its per-baby together state. It works out each baby's status at a clock that
 * moves forward every 30 seconds, then gives TogetherHomeList the babies that track each kind of
 * record. Each overlay has its own state keyed by the session token: the two-baby sheet, the
 * record-type picker, the baby chooser and the editor for one baby. The "other" path runs picker,
 * then chooser, then editor, and each step clears the one before it. The status cards share
 * TogetherStatusCard, which shows a retry button, a loading line or the card's own row for each
 * baby.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.supplements.linkedSupplementPlanId
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.CategoryKicker
import com.briteto.babylog.ui.CircleRecordState
import com.briteto.babylog.ui.QuickActionTile
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.rememberHaptics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Two babies side by side: the header that switches back to one baby, each baby's feeding, sleep,
 * diaper and supplements, and records for both at once or for one of them.
 */
@Composable
internal fun TogetherHomeTab(
    model: CloudViewModel,
    cloud: CloudState,
    together: TogetherUiState,
    session: TogetherSession,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    onOpenPairPicker: () -> Unit,
    onOpenPairManager: () -> Unit,
    onTimelineOverlayChange: (Boolean) -> Unit,
) {
    // Indexing babyIds[0] and babyIds[1] expects the session to hold at least two ids. If either
    // baby is missing from cloud.babies, the tab renders nothing at all.
    val firstBaby = cloud.babies.firstOrNull { it.id == session.babyIds[0] } ?: return
    val secondBaby = cloud.babies.firstOrNull { it.id == session.babyIds[1] } ?: return
    // The zone is read only once for as long as the tab is composed, so a change to the device
    // zone after that is not picked up here.
    val zone = remember { ZoneId.systemDefault() }
    // Statuses and "time ago" texts are all worked out from this one value, not from fresh reads
    // of the clock. The loop below runs until the tab leaves composition, which cancels it.
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            // homeClock receives both the previous and the current instant, and its result becomes
            // the new time the tab shows.
            now = homeClock(now, Instant.now())
        }
    }
    // Because today is derived from now, the date rolls over within about 30 seconds of midnight
    // in the zone.
    val today = now.atZone(zone).toLocalDate()
    val haptics = rememberHaptics()
    // The list keeps the order first baby, then second, and leaves out any baby that has no entry
    // in together.babies yet. Such a baby then appears on no card or sheet. A birth date that
    // fails to parse becomes a null birth and does not stop the tab.
    val participants = listOf(firstBaby, secondBaby).mapNotNull { baby ->
        together.babies[baby.id]?.let { state ->
            TogetherParticipantView(baby, state, runCatching { parseCloudBirthDate(baby.birthDate) }.getOrNull(), state.statusAt(now, zone, runCatching { parseCloudBirthDate(baby.birthDate) }.getOrNull()))
        }
    }
    // Here scope is a tracking type such as "sleep", which hides the CoroutineScope parameter
    // inside this function. The result keeps the participants whose trackingTypes contain that
    // type.
    fun tracked(scope: String) = participants.filter { scope in it.state.trackingTypes }
    // These values survive recreation because they are saveable, and they reset when a new session
    // token arrives. They only set the starting choices of the two-baby sheet.
    val dualInitialSelectedIds = rememberSaveable(session.sessionToken) { mutableStateOf<List<String>?>(null) }
    val dualInitialFeedMethod = rememberSaveable(session.sessionToken) { mutableStateOf<String?>(null) }
    val dualInitialDiaperType = rememberSaveable(session.sessionToken) { mutableStateOf<String?>(null) }
    // This value is handed to the sheet as formGeneration.
    val dualLaunchNonce = rememberSaveable(session.sessionToken) { mutableStateOf(0L) }
    val dualMode = rememberSaveable(session.sessionToken) { mutableStateOf<TogetherDualRecordMode?>(null) }
    val targetBabyChooserKind = rememberSaveable(session.sessionToken) { mutableStateOf<String?>(null) }
    val otherPickerOpen = rememberSaveable(session.sessionToken) { mutableStateOf(false) }
    // Unlike the states above, the open editor uses plain remember, so it is lost when the
    // activity is recreated.
    val editing = remember(session.sessionToken) { mutableStateOf<TogetherScopedEditorRequest?>(null) }
    // Every message from a save, a failure or a supplement toggle goes through this single notice.
    val notice = OngoingSleepNotice(scope, snackbar)
    // The overlay is open if any one of the four overlay states is set.
    val overlayOpen = dualMode.value != null || targetBabyChooserKind.value != null || otherPickerOpen.value || editing.value != null
    // The effect is keyed on the boolean, so the parent hears about the first value and then only
    // about changes.
    LaunchedEffect(overlayOpen) { onTimelineOverlayChange(overlayOpen) }
    // When the tab leaves composition, it reports the overlay as closed so the parent is not left
    // thinking one is open.
    DisposableEffect(Unit) { onDispose { onTimelineOverlayChange(false) } }
    // This call runs once for each session token, and again whenever the token changes.
    LaunchedEffect(session.sessionToken) { model.onTogetherHomeVisible() }
    Box(Modifier.fillMaxSize()) {
        // TogetherHomeList returns a composable that is applied to this Box's scope. The arguments
        // are positional, so their order must match its parameters. A font scale of at least 1.3
        // turns on the stacked layout. Only writable babies are offered for quick records.
        TogetherHomeList(
            firstBaby, secondBaby, cloud, today, zone, together, model, onOpenPairPicker, onOpenPairManager,
            tracked("feeding"), now, tracked("medication"), session,
            { baby, plan, taken ->
                scope.launch { toggleTogetherSupplement(model, taken, session, baby.id, plan, { it?.let(notice) }, { it?.let(notice) }) }
            },
            tracked("sleep"),
            { baby -> editing.value = TogetherScopedEditorRequest(baby.id, "sleep") },
            { baby ->
                model.wakeTogetherBabyNow(baby.id, baby.name, { woken, message ->
                    haptics.confirm()
                    // The undo snackbar runs in its own coroutine, so the wake callback returns
                    // straight after the haptic confirmation.
                    scope.launch { showWakeNowUndo(snackbar, message, model, baby, woken, haptics, scope) }
                }, notice)
            },
            { baby ->
                model.loadTogetherOngoingSleepForEdit(baby.id, { ongoing ->
                    editing.value = TogetherScopedEditorRequest(baby.id, "sleep", original = ongoing, wakeUp = true)
                }, notice)
            },
            tracked("diaper"), LocalDensity.current.fontScale >= 1.3f, participants.filter { it.state.writable },
            dualInitialSelectedIds, dualInitialFeedMethod, dualInitialDiaperType, dualLaunchNonce, dualMode,
            targetBabyChooserKind, otherPickerOpen,
        )(this)
    }
    // Options include every participant, not only writable ones. On save, the sheet is closed
    // before the message is shown.
    dualMode.value?.let { mode ->
        TogetherDualRecordSheet(
            mode = mode,
            sessionToken = session.sessionToken,
            options = participants.map { TogetherTargetOption(it.baby, it.state) },
            writer = model.together.writer,
            saving = together.writing,
            onDismiss = { dualMode.value = null },
            onSaved = { message -> dualMode.value = null; notice(message) },
            formGeneration = dualLaunchNonce.value,
            initialSelectedBabyIds = dualInitialSelectedIds.value,
            preferredFeedingMethod = dualInitialFeedMethod.value,
            preferredDiaperType = dualInitialDiaperType.value,
            activeGuard = model.activeTogetherFormGuard,
        )
    }
    // The picker offers the tracking types of both babies combined. Choosing a kind closes the
    // picker and then opens the baby chooser for that kind.
    if (otherPickerOpen.value) {
        RecordTypePicker(
            enabled = !together.writing,
            onSelect = { kind -> otherPickerOpen.value = false; targetBabyChooserKind.value = kind },
            onDismiss = { otherPickerOpen.value = false },
            trackingTypes = participants.flatMap { it.state.trackingTypes }.toSet(),
            includeSolidFood = true,
        )
    }
    // A baby is eligible if it is writable and its trackingTypes contain HomeTrackingPolicy's
    // scope for the kind. "jaundice" is looked up as "symptom", so choosing jaundice needs a baby
    // that tracks scope("symptom"). Choosing a baby replaces the chooser with the editor.
    targetBabyChooserKind.value?.let { kind ->
        TogetherBabyTargetSheet(
            recordKind = kind,
            eligibleBabies = participants.filter { it.state.writable && HomeTrackingPolicy.scope(if (kind == "jaundice") "symptom" else kind) in it.state.trackingTypes }.map { it.baby },
            onSelectBaby = { baby -> targetBabyChooserKind.value = null; editing.value = TogetherScopedEditorRequest(baby.id, kind) },
            onDismiss = { targetBabyChooserKind.value = null },
        )
    }
    editing.value?.let { request ->
        val participant = participants.firstOrNull { it.baby.id == request.babyId }
        // If the baby has dropped out of participants, the request is cleared from an effect
        // rather than by writing state while composing. The effect is keyed on the request, so it
        // runs once for each stale request.
        if (participant == null) {
            LaunchedEffect(request) { editing.value = null }
        } else {
            // After a deletion, the editor closes first, and then the undo snackbar for the
            // deleted event is launched.
            TogetherScopedSingleEditorHost(
                request = request,
                sessionToken = session.sessionToken,
                baby = participant.baby,
                babyState = participant.state,
                currentUserId = session.identity.userId,
                writer = model.together.writer,
                busy = together.writing,
                onDismiss = { editing.value = null },
                onSaved = { message -> editing.value = null; notice(message) },
                onDeleted = { event, _ -> editing.value = null; scope.launch { undoDeleteAction(snackbar, "已删除记录", event, model, participant, haptics, scope) } },
                guard = model.activeTogetherFormGuard,
            )
        }
    }
}

/** The pair's names with the switch menu, and today's greeting. */
@Composable
internal fun TogetherHomeHeader(
    firstBaby: CloudBaby,
    secondBaby: CloudBaby,
    babyCount: Int,
    today: LocalDate,
    currentHour: Int,
    writing: Boolean,
    onExitToSingleLocal: (String) -> Unit,
    onOpenPairPicker: () -> Unit,
    onManageBabies: () -> Unit,
) {
    val colors = BabyLogTheme.colors
    // Whether the menu is open is held only for this composition, not saved across recreation.
    val menuOpen = remember { mutableStateOf(false) }
    Column(Modifier.padding(top = 16.dp).testTag("together-header")) {
        // Only the date and hour shape the greeting here, because the first argument is null.
        Text(homeGreeting(null, today, currentHour), style = MaterialTheme.typography.headlineSmall)
        Box {
            TextButton(onClick = { menuOpen.value = true }, modifier = Modifier.testTag("together-switcher")) {
                TogetherHeaderSwitcherContent(firstBaby, secondBaby, colors)
            }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // The menu content receives menuOpen itself rather than its value, along with the
                // writing flag and the baby count.
                TogetherHeaderMenuContent(firstBaby, secondBaby, writing, babyCount, colors, menuOpen, onExitToSingleLocal, onOpenPairPicker, onManageBabies)
            }
        }
    }
}

/** The four status cards, one row each for both babies. */
@Composable
internal fun TogetherHomeCards(
    stacked: Boolean,
    feedParticipants: List<TogetherParticipantView>,
    medicationParticipants: List<TogetherParticipantView>,
    now: Instant,
    model: CloudViewModel,
    today: LocalDate,
    zone: ZoneId,
    session: TogetherSession,
    togetherState: TogetherUiState,
    onToggleSupplement: (CloudBaby, SupplementPlan, CloudEvent?) -> Unit,
    sleepParticipants: List<TogetherParticipantView>,
    diaperParticipants: List<TogetherParticipantView>,
    onStartSleep: (CloudBaby) -> Unit,
    onWakeNow: (CloudBaby) -> Unit,
    onOpenOngoingSleep: (CloudBaby) -> Unit,
) {
    // Each card is shown only when it has participants, so a pair where neither baby tracks a type
    // has no card for it.
    Column(verticalArrangement = Arrangement.spacedBy(if (stacked) 16.dp else 10.dp)) {
        if (feedParticipants.isNotEmpty()) FeedingCardContent(feedParticipants, now, model)
        if (sleepParticipants.isNotEmpty()) TogetherSleepCardContent(sleepParticipants, now, zone, session, togetherState, onStartSleep, onWakeNow, onOpenOngoingSleep, model)
        if (diaperParticipants.isNotEmpty()) TogetherDiaperCardContent(diaperParticipants, now, model)
        // The supplement card needs at least one current plan on either baby. Whether a plan is
        // due today is checked only later, inside the card.
        if (medicationParticipants.any { it.state.supplementMetadata?.current.orEmpty().isNotEmpty() }) {
            MedicationCardContent(medicationParticipants, today, zone, now, session, togetherState, onToggleSupplement, model)
        }
    }
}

/** One card of the pair's status; a baby whose data failed to load offers a retry instead. */
@Composable
private fun TogetherStatusCard(
    title: String,
    category: CareCategory,
    participants: List<TogetherParticipantView>,
    onRetryBaby: (String) -> Unit,
    tag: String,
    row: @Composable ColumnScope.(TogetherParticipantView, HomeStatus) -> Unit,
) {
    // The checks run in order for each baby: a load error wins even when an older status exists, a
    // missing status shows "读取中", and only a present status reaches the card's own row.
    BabyLogCard(Modifier.fillMaxWidth().testTag(tag)) {
        CategoryKicker(title, category)
        participants.forEach { participant ->
            Text(participant.baby.name, style = MaterialTheme.typography.titleSmall)
            val status = participant.status
            when {
                participant.state.error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(participant.state.error, Modifier.weight(1f), color = BabyLogTheme.colors.danger, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { onRetryBaby(participant.baby.id) }) { Text("重试") }
                }
                status == null -> Text("读取中", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                else -> row(participant, status)
            }
        }
    }
}

/**
 * The baby's name comes from TogetherStatusCard. The row's today uses the device zone, not a zone
 * passed in.
 */
@Composable
internal fun TogetherFeedingCard(participants: List<TogetherParticipantView>, now: Instant, onRetryBaby: (String) -> Unit) {
    TogetherStatusCard("喂养", CareCategory.FEED, participants, onRetryBaby, "together-feeding-card") { participant, status ->
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
        // With a last feed, the line joins the feed title with the time since that feed. Without
        // one, it says there is no feeding record yet.
        Text(status.feed.last?.let { "${feedCardTitle(status.feed, participant.birth, today)} ${compactTimeAgo(it, now)}" } ?: "还没有喂养记录")
        Text(feedCardSecondary(status.feed, participant.birth, today, status.todayIncomplete), color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Both babies share the writing flag, so while either one is writing, no sleep button can be
 * pressed.
 */
@Composable
internal fun TogetherSleepCard(
    participants: List<TogetherParticipantView>,
    now: Instant,
    zone: ZoneId,
    userId: String,
    writing: Boolean,
    onStartSleep: (CloudBaby) -> Unit,
    onWakeNow: (CloudBaby) -> Unit,
    onOpenOngoingSleep: (CloudBaby) -> Unit,
    onRetryBaby: (String) -> Unit,
) {
    TogetherStatusCard("睡眠", CareCategory.SLEEP, participants, onRetryBaby, "together-sleep-card") { participant, status ->
        val presentation = sleepCardPresentation(status.sleep, now, zone, status.todayIncomplete)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Any missing part is dropped before joining, so a lone primary text shows with no
                // separator.
                Text(listOfNotNull(presentation.primary, presentation.secondary).joinToString(" · "))
                presentation.meta?.let { Text(it, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
            }
            // Read-only babies get no buttons. An ongoing sleep offers both "wake now" and "choose
            // a time"; without one, only the start button appears.
            if (participant.state.writable) {
                if (status.sleep.ongoing != null) {
                    TextButton(onClick = { onWakeNow(participant.baby) }, enabled = !writing, modifier = Modifier.testTag("together-wake-${participant.baby.id}")) {
                        with(TogetherSleepWakeLabel(writing, BabyLogTheme.colors.tone(CareCategory.SLEEP), BabyLogTheme.colors)) { Content() }
                    }
                    TextButton(onClick = { onOpenOngoingSleep(participant.baby) }, enabled = !writing) { Text("选择时间") }
                } else {
                    TextButton(onClick = { onStartSleep(participant.baby) }, enabled = !writing, modifier = Modifier.testTag("together-sleep-${participant.baby.id}")) {
                        with(TogetherSleepStartLabel(writing, BabyLogTheme.colors.tone(CareCategory.SLEEP), BabyLogTheme.colors)) { Content() }
                    }
                }
            }
        }
    }
}

/**
 * Diaper status shows the time since the last change and, when the day is fully loaded, how many
 * changes there were today.
 */
@Composable
internal fun TogetherDiaperCard(participants: List<TogetherParticipantView>, now: Instant, onRetryBaby: (String) -> Unit) {
    TogetherStatusCard("换尿布", CareCategory.DIAPER, participants, onRetryBaby, "together-diaper-card") { _, status ->
        Text(status.diaper.last?.let { "上次 ${compactTimeAgo(it, now)}" } ?: "还没有换尿布记录")
        // The day's count is left out while today's records are incomplete, rather than showing a
        // count that may be too low.
        if (!status.todayIncomplete) Text("今日 ${status.diaper.todayChanges} 次", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
    }
}

/** Today's supplements of each baby; a tap records a dose or takes it back. */
@Composable
internal fun TogetherMedicationCard(
    participants: List<TogetherParticipantView>,
    today: LocalDate,
    zone: ZoneId,
    now: Instant,
    userId: String,
    writing: Boolean,
    onToggleSupplement: (CloudBaby, SupplementPlan, CloudEvent?) -> Unit,
    onRetryBaby: (String) -> Unit,
) {
    // The status itself is ignored here; this row reads supplement data straight from the baby's
    // state.
    TogetherStatusCard("补剂", CareCategory.MEDICATION, participants, onRetryBaby, "together-medication-card") { participant, _ ->
        val plans = participant.state.supplementMetadata?.current.orEmpty().filter { it.due(today, zone) }
        if (plans.isEmpty()) Text("今天没有需要记录的补剂", color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        plans.forEach { plan ->
            val taken = participant.state.todayMedications.firstOrNull { !it.deleted && it.data.linkedSupplementPlanId() == plan.id }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.name, Modifier.weight(1f))
                // The circle can be pressed only when the baby is writable, nothing is writing and
                // today's medications are fully loaded, because the taken state comes from that
                // list. A null taken asks for a new dose; a non-null one takes that dose back.
                CircleRecordState(
                    recorded = taken != null,
                    label = plan.name,
                    enabled = participant.state.writable && !writing && participant.state.todayMedicationsIsComplete(today, zone),
                    onClick = { onToggleSupplement(participant.baby, plan, taken) },
                )
            }
        }
    }
}

/** Records for both babies at once, or for one of them through "other". */
@Composable
internal fun TogetherQuickRecordSection(
    writableParticipants: List<TogetherParticipantView>,
    stacked: Boolean,
    writing: Boolean,
    onDual: (TogetherDualRecordMode) -> Unit,
    onSolid: () -> Unit,
    onOther: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader("一起记录")
        val tiles = buildList<@Composable (Modifier) -> Unit> {
            // A two-baby mode gets a tile only if at least one writable baby tracks the mode's
            // scope.
            TogetherDualRecordMode.entries.filter { mode -> writableParticipants.any { mode.scope in it.state.trackingTypes } }.forEach { mode ->
                add { m -> QuickActionTile(mode.title, mode.category, { onDual(mode) }, m.testTag("together-add-${mode.scope}"), enabled = !writing) }
            }
            // The solid-food tile follows the feeding type, since it has no mode of its own.
            if (writableParticipants.any { "feeding" in it.state.trackingTypes }) {
                add { m -> QuickActionTile("辅食", CareCategory.SOLID_FOOD, onSolid, m.testTag("together-add-solid"), enabled = !writing) }
            }
            // The "other" tile is always added. Like every other tile, it is disabled while
            // writing.
            add { m -> QuickActionTile("其他", CareCategory.OTHER, onOther, m.testTag("together-add-other"), enabled = !writing) }
        }
        // Tiles are split into rows of 2 when stacked and 4 otherwise, and every tile gets weight
        // 1. For example, five tiles make rows of 4 and 1 when not stacked, and 2, 2 and 1 when
        // stacked. A tile alone in its row fills the whole width.
        tiles.chunked(if (stacked) 2 else 4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { row.forEach { it(Modifier.weight(1f)) } }
        }
    }
}
