/*
 * Provides the bottom-sheet form for creating or editing a feeding, sleep or diaper record.
 * CoreCloudRecordEditor keeps every input in saveable state and derives which inputs appear from
 * the record type, the chosen milk method and any running nursing timer. On save it turns the
 * inputs into a JSON change set: sleep fields inline, milkPatch for feeding, or the diaper detail
 * patch. It wraps that set in a CoreEventDraft and passes it to onSave. Dirtiness comes from
 * comparing a joined snapshot of the inputs with its first value, and RecordSheet uses it to send
 * swipe, back and header close through a discard dialog. The remaining helpers parse the
 * minute-precision time text, infer methods and amounts from recent events, and draw the timer and
 * diaper detail controls.
 */
package com.briteto.babylog.cloud.records

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.RecordSheetHeader
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.rememberHaptics
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * STRICT resolving with the proleptic year "uuuu" rejects impossible text such as day 30 of
 * February instead of clamping it. Under STRICT, a "yyyy" year would also need an era to resolve.
 */
val recordEditTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
    .withResolverStyle(ResolverStyle.STRICT)

/**
 * Each outer key is the JSON field that DiaperFields writes, and each pair is the stored value
 * with its shown label. mapOf keeps insertion order, so this order is the order of the form
 * sections. "contents" is the only field stored as an array of several values.
 */
val diaperOptions: Map<String, List<Pair<String, String>>> = mapOf(
    "consistency" to listOf("little" to "量少", "normal" to "正常量"),
    "texture" to listOf(
        "mushy" to "稀糊状",
        "watery" to "水样",
        "thick" to "粘稠",
        "soft" to "软条状",
        "hard" to "干硬",
        "pellet" to "羊粪蛋",
        "tarry" to "柏油样",
    ),
    "color" to listOf(
        "golden" to "金黄",
        "yellowGreen" to "黄绿",
        "brownYellow" to "棕黄",
        "brown" to "棕褐",
        "brownGreen" to "棕绿",
        "deepGreen" to "深绿",
        "black" to "墨绿/黑",
        "darkRed" to "暗红",
        "grayWhite" to "灰白",
    ),
    "contents" to listOf(
        "milkCurds" to "奶瓣",
        "foam" to "泡沫",
        "mucus" to "粘液",
        "blood" to "带血",
        "sourSmell" to "酸臭",
        "meconium" to "胎便",
        "transitionalStool" to "过渡便",
        "yellowSeedy" to "黄色颗粒便",
    ),
)

/**
 * Returns null when the key is missing, holds JsonNull, holds an object or array, or holds a
 * number that is not an Int (for example 12.5).
 */
private fun intValue(data: JsonObject, key: String): Int? = (data[key] as? JsonPrimitive)?.intOrNull

/**
 * The same text shows values in the form and lets parseRecordLocalTime recognise that a field was
 * left unchanged.
 */
private fun formatted(value: Instant, zone: ZoneId): String = value.atZone(zone).format(recordEditTimeFormatter)

/**
 * A null event means a new record, and a non-null base means a new record copied from that data.
 * The nursing timer is used only for a new, uncopied feeding. Types other than "feeding", "sleep"
 * and "diaper" render, but saving them fails with an error message.
 */
@Composable
fun CoreCloudRecordEditor(
    type: String,
    event: CloudEvent?,
    busy: Boolean,
    defaultError: String?,
    readOnly: Boolean,
    timer: NursingTimerState?,
    onTimerChange: (NursingTimerState?) -> Unit,
    onDismiss: () -> Unit,
    onSave: (CoreEventDraft, String, NursingTimerState?) -> Unit,
    recent: List<CloudEvent> = emptyList(),
    onCancelTimer: (() -> Unit)? = null,
    finishSleep: Boolean = false,
    babyId: String? = event?.babyId,
    date: LocalDate? = null,
    useNow: Boolean = false,
    base: JsonObject? = null,
    defaultStart: Instant? = null,
    defaultNotes: String? = null,
    preferredMethod: String? = null,
    inheritAmount: Boolean = false,
    defaultDiaper: String? = null,
    forceConfirmClose: Boolean = false,
    onDirtyChange: (Boolean) -> Unit = {},
    externalDiscardVisible: Boolean = false,
    onExternalDiscardConfirm: () -> Unit = {},
    onExternalDiscardDismiss: () -> Unit = {},
    canDiscard: (() -> Boolean)? = null,
    subtitle: String? = null,
    onRequestSave: ((NursingTimerState?, Instant, (String) -> Unit) -> Unit)? = null,
    birthDate: LocalDate? = null,
    historyComplete: Boolean = false,
    offerTimer: Boolean = true,
) {
    // The zone is saved by id, so a restored sheet keeps reading and writing times in the zone it
    // opened with.
    val zone = ZoneId.of(rememberSaveable { ZoneId.systemDefault().id })
    // The opening instant is saved as ISO text and stays fixed for the sheet's life. It seeds the
    // start and sleep-end fields, serves as the parse fallback, and is the reference time for the
    // carried amount.
    val initialStart = Instant.parse(rememberSaveable { (defaultStart ?: Instant.now()).toString() })
    // Kept across recreation, so repeated saves of the same new record derive the same key.
    val generatedDraftId = rememberSaveable { UUID.randomUUID().toString() }
    // A timer passed in is ignored when editing or copying, so those forms never show timer
    // controls.
    val recordTimer = if (type == "feeding" && event == null && base == null) timer else null
    val idempotencyKey = recordEditorEventId(type, event, recordTimer, generatedDraftId)
    // The form reads from the edited event's data, else from the copied base, else from an empty
    // object where every lookup is null.
    val data = event?.data ?: base ?: buildJsonObject { }
    // For sleep, the stored sleep_start wins over the event timestamp because the two can differ;
    // other types use the timestamp only.
    val originalStart = if (type == "sleep") {
        text(data, "sleep_start")?.let(::parseCloudInstant) ?: event?.timestamp
    } else {
        event?.timestamp
    }
    // Kept as a State object rather than only a delegate, so AmountSection receives the same state
    // and shares the start time.
    val startTimeState = rememberSaveable { mutableStateOf(formatted(originalStart ?: initialStart, zone)) }
    var startTime by startTimeState
    val originalEnd = text(data, "sleep_end")?.let(::parseCloudInstant)
    // When finishing a sleep that has no stored end, the opening instant is the fallback.
    // Untouched end text then parses back to exactly that instant.
    val endFallback = originalEnd ?: if (finishSleep) initialStart else null
    var sleepEndTime by rememberSaveable { mutableStateOf(formatted(originalEnd ?: initialStart, zone)) }
    // A new sleep starts as ongoing unless the form was opened to finish it. An existing sleep
    // counts as ongoing only while no sleep_end is stored.
    var ongoing by rememberSaveable {
        mutableStateOf(type == "sleep" && !finishSleep && (event == null || originalEnd == null))
    }
    var confirmCancel by rememberSaveable { mutableStateOf(false) }
    val currentFeedType = remember(event) { text(data, "feed_type") ?: text(data, "type") ?: "formula" }
    // Computed only for new records and only from this baby's events. A null babyId filters
    // everything out and yields null.
    val carriedMethod = remember {
        if (event == null) inheritedMilkMethod(recent.filter { babyId != null && it.babyId == babyId }) else null
    }
    val defaultMethod = remember(preferredMethod) { MilkMethod.entries.firstOrNull { it.key == preferredMethod } }
    // Initial method: a timer forces DIRECT. A new uncopied record takes the preferred method,
    // then the carried one, then FORMULA. An edit or copy infers the method from data, which gives
    // null for an unknown feed type. Only the key string is saved.
    var method by rememberSaveable {
        val initial = when {
            recordTimer != null -> MilkMethod.DIRECT
            event == null && base == null -> defaultMethod ?: carriedMethod ?: MilkMethod.FORMULA
            else -> milkMethodOf(data)
        }
        mutableStateOf(initial?.key)
    }
    val selectedMethod = MilkMethod.entries.firstOrNull { it.key == method }
    // Both BOTTLE and DIRECT store "breast". A null method keeps whatever type the data already
    // had.
    val feedType = when (selectedMethod) {
        null -> currentFeedType
        MilkMethod.FORMULA -> "formula"
        else -> "breast"
    }
    // Starts checked only when the stored record already has both an amount and a duration.
    var amountAndDuration by rememberSaveable {
        mutableStateOf(intValue(data, "amount_ml") != null && intValue(data, "duration_min") != null)
    }
    // The carried amount is looked up once, at first composition, using the method chosen then. It
    // applies only to a new uncopied record with inheritAmount, a known baby and a non-direct
    // method.
    val amountState = rememberSaveable {
        val carriedAmount = if (
            event == null && base == null && inheritAmount && babyId != null && selectedMethod != MilkMethod.DIRECT
        ) {
            lastBottleAmount(recent, babyId, feedType, initialStart)
        } else {
            null
        }
        mutableStateOf((intValue(data, "amount_ml") ?: carriedAmount)?.toString() ?: "")
    }
    var amount by amountState
    // Sleep edits the net minutes in actual_duration_min, while feeding edits duration_min.
    val editingMinutesState = rememberSaveable {
        mutableStateOf(
            intValue(data, if (type == "sleep") "actual_duration_min" else "duration_min")?.toString() ?: "",
        )
    }
    var editingMinutes by editingMinutesState
    // defaultDiaper is accepted only if it is one of the three tile keys; otherwise the value
    // falls back to "pee".
    var diaper by rememberSaveable {
        val draftedDiaper = defaultDiaper?.takeIf { it in setOf("pee", "poop", "both") }
        mutableStateOf(text(data, "diaper_type") ?: text(data, "type") ?: draftedDiaper ?: "pee")
    }
    var notes by rememberSaveable { mutableStateOf(event?.notes ?: defaultNotes ?: "") }
    // The detail patch is saved as JSON text and parsed back on restore.
    var patch by rememberSaveable(
        stateSaver = Saver<JsonObject, String>(save = { it.toString() }, restore = { Json.parseToJsonElement(it).jsonObject }),
    ) { mutableStateOf(buildJsonObject { }) }
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    var error by errorState
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    // A null method also shows the amount. For DIRECT, the amount appears only when the combined
    // checkbox is ticked.
    val showAmount = type == "feeding" && recordTimer == null &&
        (selectedMethod != MilkMethod.DIRECT || amountAndDuration)
    // && binds tighter than ||: the duration shows for DIRECT, or for a non-formula method with
    // the combined checkbox ticked.
    val showDuration = type == "feeding" && recordTimer == null &&
        (selectedMethod == MilkMethod.DIRECT || amountAndDuration && selectedMethod != MilkMethod.FORMULA)
    // A hidden amount is sent as blank, which makes milkPatch clear amount_ml. Switching a bottle
    // record with 90 ml to DIRECT without the checkbox therefore saves amount_ml as null.
    val amountText = if (showAmount) amount else ""
    val originalMethod = remember(event) { if (event != null) milkMethodOf(data) else null }
    // When the duration is hidden, a formula record that stays formula passes its stored
    // duration_min through, so milkPatch sees no change. For example, stored 15 gives "15" and
    // nothing is cleared. Every other hidden case sends blank, which clears the duration.
    val minutesText = if (type == "feeding" && !showDuration) {
        if (selectedMethod == MilkMethod.FORMULA && originalMethod == MilkMethod.FORMULA) {
            intValue(data, "duration_min")?.toString() ?: ""
        } else {
            ""
        }
    } else {
        editingMinutes
    }

    // Every editable field joined together; comparing it with the first value tells whether the form is dirty.
    fun snapshot(): String = listOf(
        startTime,
        sleepEndTime,
        ongoing,
        method,
        amountAndDuration,
        amount,
        editingMinutes,
        diaper,
        notes,
        patch,
    ).joinToString("\u0000")

    // Captured once and saved, so the baseline survives recreation and the form stays dirty after
    // a restore.
    val originalState = rememberSaveable { snapshot() }
    val unchanged = snapshot() == originalState
    val dirtySnapshot = !unchanged
    // Reports dirtiness to the caller after every composition that applies.
    SideEffect { onDirtyChange(dirtySnapshot) }
    val haptics = rememberHaptics()
    val shownError = error ?: defaultError
    // Keyed by the shown text, so the reject haptic fires when a new error appears, not on every
    // recomposition.
    LaunchedEffect(shownError) { if (shownError != null) haptics.reject() }
    // Every validation failure inside save is caught below and shown as the error, so onSave runs
    // only for a draft that passed all checks.
    val save: () -> Unit = {
        try {
            val now = Instant.now()
            // The 120-character limit applies only to changed notes and counts code points, so a
            // character outside the BMP counts once.
            require(notes == (event?.notes ?: "") || notes.codePointCount(0, notes.length) <= 120) {
                "备注请控制在120字以内"
            }
            // The finished timer goes to onTimerChange before the change set is built. The caller
            // therefore receives it even if a later check in save fails.
            val finishedTimer = recordTimer?.snapshot(now)
            if (finishedTimer != null) {
                require(finishedTimer.totalSeconds > 0.0) { "请先开始亲喂计时" }
                onTimerChange(finishedTimer)
            }
            // With a timer, the start time comes from the timer and the start field is ignored.
            var startedAt = finishedTimer?.startedAt ?: parseRecordLocalTime(startTime, originalStart, zone)
            var changes = when (type) {
                "sleep" -> buildJsonObject {
                    // A new sleep writes all three fields. An edit writes only the ones that
                    // differ from storage, and JsonNull clears an end or net duration.
                    if (event == null || startedAt != originalStart) put("sleep_start", startedAt.toString())
                    val endedAt = if (ongoing) null else parseRecordLocalTime(sleepEndTime, endFallback, zone)
                    if (event == null || endedAt != originalEnd) {
                        put("sleep_end", endedAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                    }
                    // Net minutes count only for a finished sleep. Blank or ongoing sends null,
                    // which clears a stored value.
                    val actual = if (!ongoing && editingMinutes.isNotBlank()) {
                        requirePositiveInteger(editingMinutes, "净睡眠分钟")
                    } else {
                        null
                    }
                    if (event == null || actual != intValue(data, "actual_duration_min")) {
                        put("actual_duration_min", actual?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                }
                "feeding" -> {
                    // milkPatch compares against the stored data, so an edit carries only the milk
                    // fields that changed.
                    var milk = milkPatch(data, feedType, amountText, minutesText, finishedTimer, now)
                    // The shift applies only when editing, only when the start moved, only if
                    // milkPatch did not already write or clear started_at, and only if both window
                    // ends are stored. For example, moving the start 10 minutes later moves a
                    // stored started_at from 07:58 to 08:08.
                    if (event != null && startedAt != event.timestamp && !milk.containsKey("started_at") &&
                        text(data, "started_at") != null && text(data, "ended_at") != null
                    ) {
                        // Move the stored nursing window by the same amount as the edited start time.
                        val shift = Duration.between(event.timestamp, startedAt)
                        val fields = milk.toMutableMap()
                        fields["started_at"] = JsonPrimitive(
                            parseCloudInstant(requireNotNull(text(data, "started_at"))).plus(shift).toString(),
                        )
                        fields["ended_at"] = JsonPrimitive(
                            parseCloudInstant(requireNotNull(text(data, "ended_at"))).plus(shift).toString(),
                        )
                        milk = JsonObject(fields)
                    }
                    milk
                }
                "diaper" -> {
                    // Starts from the stool details picked in DiaperFields. For an edit,
                    // diaper_type is added only when it differs from the stored value.
                    val fields = patch.toMutableMap()
                    if (event != null) {
                        if (diaper != (text(data, "diaper_type") ?: text(data, "type") ?: "pee")) {
                            fields["diaper_type"] = JsonPrimitive(diaper)
                        }
                    } else {
                        fields["diaper_type"] = JsonPrimitive(diaper)
                    }
                    JsonObject(fields)
                }
                else -> throw IllegalStateException("暂不支持编辑这类记录")
            }
            // An unchanged sleep start keeps the event's own timestamp as the draft time, because
            // originalStart may come from sleep_start.
            if (type == "sleep" && event != null && startedAt == originalStart) startedAt = event.timestamp
            // New records, including copies, send the source data combined with the changes, not
            // just the changes.
            if (event == null) changes = mergeCloudJson(data, changes)
            if (event == null && base != null && type == "feeding") {
                changes = normalizeCopiedFeedingTiming(base, changes, startedAt)
            }
            // Unchanged notes keep the original value, so null stays null. Changed notes that are
            // blank become null.
            val savedNotes = if (notes == (event?.notes ?: "")) event?.notes else notes.takeUnless(String::isBlank)
            // Marks a copied feeding whose final change set still carries a nursing window.
            val copiedTiming = event == null && base != null && type == "feeding" &&
                text(changes, "started_at") != null
            val draft = CoreEventDraft(type, startedAt, changes, savedNotes, copiedFeedingRange = copiedTiming)
            // Builds the event once so that invalid values fail here instead of after saving.
            draft.event(
                event?.babyId ?: "00000000-0000-0000-0000-000000000001",
                "00000000-0000-0000-0000-000000000002",
                now,
                event,
                finishedTimer?.eventId ?: idempotencyKey,
            )
            // The key goes with the draft so a repeated save of the same new record is
            // recognisable by the caller.
            onSave(draft, idempotencyKey, finishedTimer)
        } catch (e: Exception) {
            // Kotlin's require without a message throws IllegalArgumentException with "Failed
            // requirement.", and any such check reached here maps to the general hint. Other
            // exceptions, including time parse errors, show their own message.
            error = if (e is IllegalArgumentException && e.message?.startsWith("Failed requirement") == true) {
                "请检查奶量、时长和起止时间，时间不能晚于现在5分钟"
            } else {
                e.message ?: "请检查填写内容"
            }
        }
    }
    val category = when (type) { "feeding" -> CareCategory.FEED; "sleep" -> CareCategory.SLEEP; else -> CareCategory.DIAPER }
    val heading = when (type) {
        "feeding" -> if (event == null) "记录喂奶" else "编辑喂奶"
        "sleep" -> if (event == null) "记录睡眠" else "编辑睡眠"
        else -> if (event == null) "记录尿布" else "编辑尿布"
    }
    // A blank subtitle is ignored, so the title is never left with a dangling separator.
    val title = subtitle
        ?.takeIf(String::isNotBlank)
        ?.let { "$heading · $it" }
        ?: heading
    // Closing asks for confirmation while any input differs from its first value, or always when
    // the caller forces it.
    RecordSheet(
        title = title,
        category = category,
        busy = busy,
        confirmClose = !unchanged || forceConfirmClose,
        onDismiss = onDismiss,
        onDiscardRequest = { if (!(canDiscard?.invoke() ?: false)) confirmDiscard = true },
        error = shownError,
        saveBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (onCancelTimer != null) {
                    OutlinedButton(onClick = onCancelTimer, enabled = !busy) { Text("取消计时") }
                }
                // Save is disabled while busy or read-only. Close and timer controls follow only
                // busy.
                Button(onClick = save, enabled = !busy && !readOnly, modifier = Modifier.weight(1f)) {
                    Text(if (event == null) "保存" else "保存修改")
                }
            }
        },
    ) {
        if (type == "feeding") {
            FormSection("喂奶方式") {
                // The method is locked while a timer runs, since the timer always saves a direct
                // feeding.
                ChoiceTiles(
                    options = MilkMethod.entries.map { it.key to it.title },
                    selected = method.orEmpty(),
                    onSelect = { method = it },
                    category = CareCategory.FEED,
                    enabled = !busy && recordTimer == null,
                )
            }
            if (recordTimer != null) {
                // A cancel coming from the timer controls opens the confirmation below instead of
                // dropping the timer at once.
                NursingTimerControls(recordTimer, busy) { next ->
                    if (next == null) confirmCancel = true else onTimerChange(next)
                }
            }
        }
        FormSection("开始时间") {
            // Disabled with a timer because save takes the start from the timer, not from this
            // text.
            OutlinedTextField(
                startTime,
                { startTime = it },
                enabled = !busy && recordTimer == null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (type == "sleep") {
            FormSection("结束时间") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ongoing, { ongoing = it }, enabled = !busy)
                    Text("仍在睡眠")
                }
                if (!ongoing) {
                    OutlinedTextField(
                        sleepEndTime,
                        { sleepEndTime = it },
                        enabled = !busy,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            if (!ongoing) {
                FormSection("净睡眠分钟") {
                    // Non-digits are stripped as the user types, so only empty, zero or too-large
                    // values can still fail requirePositiveInteger.
                    OutlinedTextField(
                        editingMinutes,
                        { value -> editingMinutes = value.filter(Char::isDigit) },
                        enabled = !busy,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // The combined checkbox is offered only for bottle and direct feeding; formula always
        // records the amount alone.
        if (type == "feeding" && recordTimer == null && selectedMethod != null && selectedMethod != MilkMethod.FORMULA) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(amountAndDuration, { amountAndDuration = it }, enabled = !busy)
                Text("同时记录奶量和时长")
            }
        }
        // Only a brand-new direct feeding, not a copy, may start the timer instead.
        if (offerTimer && type == "feeding" && recordTimer == null && selectedMethod == MilkMethod.DIRECT && event == null && base == null) {
            StartNursingTimerButton(onTimerChange, errorState, busy)
        }
        // The presets follow this baby's feedings before the entered time, or the opening time while it doesn't parse.
        val entryTime = runCatching { parseRecordLocalTime(startTime, originalStart ?: initialStart, zone) }.getOrDefault(initialStart)
        if (showAmount) {
            FormSection("奶量") {
                val presets = FeedingQuickPresets.bottle(recent, babyId, birthDate, entryTime, zone, event?.id, historyComplete)
                AmountSection(event, babyId, recent, feedType, amountState, errorState, presets, busy, originalStart, initialStart, zone, startTimeState)
            }
        }
        if (showDuration) {
            FormSection("亲喂分钟") {
                CoreCloudRecordEditorDurationContent(editingMinutesState, errorState, FeedingQuickPresets.duration(recent, babyId, birthDate, entryTime, zone, event?.id, historyComplete), busy)
            }
        }
        if (type == "diaper") DiaperFields(diaper, { diaper = it }, data, patch, { patch = it }, busy)
        FormSection("备注") {
            OutlinedTextField(notes, { notes = it }, label = { Text("备注") }, enabled = !busy, modifier = Modifier.fillMaxWidth())
        }
        // Only the confirm button drops the timer, by sending null to onTimerChange; dismissing
        // keeps it running.
        if (confirmCancel) {
            AlertDialog(
                onDismissRequest = { confirmCancel = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmCancel = false
                            onTimerChange(null)
                        },
                    ) { Text("取消计时") }
                },
                dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("继续计时") } },
                title = { Text("取消计时") },
                text = { Text("这会结束当前亲喂计时，未保存的累计秒数不会生成喂奶记录。") },
            )
        }
    }
    // One dialog serves both the editor's own request and the caller's. When the caller's request
    // is showing, confirm and dismiss go to its callbacks instead of onDismiss.
    if (confirmDiscard || externalDiscardVisible) {
        AlertDialog(
            onDismissRequest = {
                confirmDiscard = false
                if (externalDiscardVisible) onExternalDiscardDismiss()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDiscard = false
                        if (externalDiscardVisible) onExternalDiscardConfirm() else onDismiss()
                    },
                ) { Text("放弃更改") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmDiscard = false
                        if (externalDiscardVisible) onExternalDiscardDismiss()
                    },
                ) { Text("继续编辑") }
            },
            title = { Text("放弃未保存更改") },
            text = { Text("当前记录尚未保存，关闭后输入内容会丢失。") },
        )
    }
}

/**
 * Wraps form content in a modal sheet with a fixed header, a scrolling body, an error banner and a
 * save bar. Swipe-to-hide, back and the header close all obey busy and confirmClose: while busy
 * nothing closes, a dirty form requests discard, and a clean form hides and dismisses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordSheet(
    title: String,
    category: CareCategory,
    busy: Boolean,
    confirmClose: Boolean,
    onDismiss: () -> Unit,
    onDiscardRequest: () -> Unit,
    error: String?,
    saveBar: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet state captures confirmValueChange once. Reading these updated states lets the
    // lambda see the current busy, confirm and callback values.
    val closeState = rememberUpdatedState(busy to confirmClose)
    val latestDiscard = rememberUpdatedState(onDiscardRequest)
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target ->
            val (closeBusy, closeNeedsConfirm) = closeState.value
            when {
                // Only hiding is intercepted. It is refused while busy, and when confirmation is
                // needed it triggers the discard request and stays open.
                target != SheetValue.Hidden -> true
                closeBusy -> false
                closeNeedsConfirm -> {
                    latestDiscard.value()
                    false
                }
                else -> true
            }
        },
    )
    val scope = rememberCoroutineScope()
    // Back and the header close share this path. For a clean form, onDismiss runs once the hide
    // animation's coroutine completes, even if that coroutine is cancelled.
    val cancel: () -> Unit = {
        if (!busy) {
            if (confirmClose) {
                onDiscardRequest()
            } else {
                scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
            }
        }
    }
    // Back press dismissal is turned off so that BackHandler, not the sheet, decides what back
    // does.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = false),
    ) {
        BackHandler(onBack = cancel)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding()
                .testTag("record-sheet"),
        ) {
            RecordSheetHeader(title, category, cancel, !busy)
            // The weighted, scrolling middle column keeps the header, banner and save bar in place
            // while the form scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                content = content,
            )
            if (error != null) StatusBanner(
                error,
                Modifier.padding(horizontal = 20.dp).testTag("record-sheet-error"),
                BannerTone.ERROR,
            )
            saveBar()
        }
    }
}

/**
 * Text equal to the original's formatting returns the original, keeping the seconds that the
 * minute pattern drops. For example, an original of 08:05:42 shown as 08:05 comes back as
 * 08:05:42. Bad text throws DateTimeParseException.
 */
fun parseRecordLocalTime(value: String, original: Instant?, zone: ZoneId): Instant {
    if (original != null && value == formatted(original, zone)) {
        return original
    }
    val time = LocalDateTime.parse(value, recordEditTimeFormatter)
    val valid = zone.rules.getValidOffsets(time)
    // A daylight-saving gap has no valid offset and an overlap has two; both are rejected rather
    // than guessed.
    require(valid.size == 1) {
        if (valid.isEmpty()) "这个时间因夏令时不存在，请调整时间" else "这个时间因夏令时出现两次，请选择明确的时间"
    }
    return time.toInstant(valid.single())
}

/**
 * A missing type counts as formula and an unknown type gives null. Breast data with a duration, a
 * nursing_details object or a started_at counts as DIRECT; without them it counts as BOTTLE.
 */
fun milkMethodOf(data: JsonObject): MilkMethod? {
    val type = text(data, "feed_type") ?: text(data, "type") ?: "formula"
    return when (type) {
        "formula" -> MilkMethod.FORMULA
        "breast" -> if (
            intValue(data, "duration_min") != null ||
            data["nursing_details"] is JsonObject ||
            text(data, "started_at") != null
        ) MilkMethod.DIRECT else MilkMethod.BOTTLE
        else -> null
    }
}

/**
 * Keeps live milk feedings only, newest first.
 */
private fun List<CloudEvent>.recentMilk(): Sequence<CloudEvent> = asSequence()
    .filter { event -> event.type == "feeding" && !event.deleted && feedingKind(event.data) == "milk" }
    .sortedByDescending { it.timestamp }

/**
 * Skips events with an unknown feed type and returns the method of the newest event that has a
 * recognised one.
 */
fun inheritedMilkMethod(recent: List<CloudEvent>): MilkMethod? = recent.recentMilk()
    .mapNotNull { event -> milkMethodOf(event.data) }
    .firstOrNull()

/**
 * Looks back 24 hours from the reference, inclusive at both ends, for the same baby and feed type
 * with an amount in 1..2000. Newest wins, and timestamp ties go to the smaller id. For example,
 * with reference 12:00, 120 ml at 09:00 and 90 ml at 11:30 give 90.
 */
fun lastBottleAmount(recent: List<CloudEvent>, babyId: String, feedType: String, reference: Instant): Int? {
    if (feedType !in setOf("formula", "breast")) return null
    val cutoff = reference.minusSeconds(24 * 60 * 60)
    return recent.asSequence()
        .filter { event ->
            event.babyId == babyId && event.type == "feeding" && !event.deleted &&
                feedingKind(event.data) == "milk" &&
                (text(event.data, "feed_type") ?: text(event.data, "type")) == feedType &&
                event.timestamp >= cutoff && event.timestamp <= reference &&
                intValue(event.data, "amount_ml")?.takeIf { it in 1..2000 } != null
        }
        .sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenBy { it.id })
        .firstOrNull()
        ?.data
        ?.let { intValue(it, "amount_ml") }
}

/**
 * Rejects "0", negatives, non-numbers and values beyond Int range, with a message built from the
 * label.
 */
private fun requirePositiveInteger(value: String, label: String): Int =
    requireNotNull(value.toIntOrNull()?.takeIf { it > 0 }) { "${label}请填写正整数" }

/**
 * Builds only the milk fields that differ from base; an empty base writes them all. A running
 * timer overrides the duration and window with its own values.
 */
fun milkPatch(
    base: JsonObject,
    feedType: String,
    amount: String,
    minutes: String,
    timer: NursingTimerState?,
    now: Instant,
): JsonObject = buildJsonObject {
    // The type and kind are written together when the type changes, so a switched record is always
    // marked as milk.
    if (base.isEmpty() || feedType != (text(base, "feed_type") ?: text(base, "type") ?: "formula")) {
        put("feed_type", feedType)
        put("feeding_kind", "milk")
    }
    val nextAmount = amount.takeIf(String::isNotBlank)?.let { requirePositiveInteger(it, "奶量") }
    if (base.isEmpty() || nextAmount != intValue(base, "amount_ml")) {
        put("amount_ml", nextAmount?.let { JsonPrimitive(it) } ?: JsonNull)
    }
    // Timer minutes take precedence over typed minutes.
    val nextMinutes = timer?.roundedMinutes
        ?: minutes.takeIf(String::isNotBlank)?.let { requirePositiveInteger(it, "亲喂分钟") }
    // The timer branch writes the full nursing set unconditionally, replacing any stored window.
    if (timer != null) {
        put("feed_type", "breast")
        put("feeding_kind", "milk")
        put("duration_min", nextMinutes)
        put("nursing_details", timer.details())
        put("started_at", timer.startedAt.toString())
        put("ended_at", timer.effectiveEnd(now).toString())
    } else {
        // Clearing happens when the minutes change or when the record moves away from breast.
        // Cleared records lose started_at and ended_at.
        val shouldClear = nextMinutes != intValue(base, "duration_min") ||
            feedType != "breast" && (text(base, "feed_type") ?: text(base, "type")) == "breast"
        if (shouldClear) {
            put("duration_min", if (feedType == "breast") nextMinutes?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
            put(
                "nursing_details",
                if (feedType == "breast" && nextMinutes != null && base.obj("nursing_details") != null) {
                    buildJsonObject {
                        put("left_seconds", 0)
                        put("right_seconds", 0)
                        put("unspecified_seconds", nextMinutes * 60)
                        put("last_side", JsonNull)
                    }
                } else {
                    JsonNull
                },
            )
            put("started_at", JsonNull)
            put("ended_at", JsonNull)
        }
    }
}

@Composable
internal fun NursingTimerControls(
    timer: NursingTimerState,
    busy: Boolean,
    onTimerChange: (NursingTimerState?) -> Unit,
) {
    // Refreshed every second so the shown totals advance. LaunchedEffect restarts the loop
    // whenever the timer value changes and stops it when the controls leave composition.
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(timer) {
        while (true) {
            now = Instant.now()
            delay(1_000)
        }
    }
    val snapshot = timer.snapshot(now)
    Text(
        "亲喂 ${snapshot.totalSeconds.clock()} · ${if (timer.runningSince == null) "已暂停" else "计时中"}",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "左侧 ${snapshot.leftSeconds.clock()} · 右侧 ${snapshot.rightSeconds.clock()} · 未分侧 ${snapshot.unspecifiedSeconds.clock()}",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // While paused, a side chip only records the side. While running, it calls resume with the
        // chosen side.
        NursingSide.entries.forEach { side ->
            FilterChip(
                selected = timer.side == side,
                onClick = {
                    onTimerChange(
                        if (timer.runningSince == null) {
                            timer.copy(side = side)
                        } else timer.resume(Instant.now(), side),
                    )
                },
                label = { Text(side.title) },
                enabled = !busy,
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // When paused the button resumes the timer; when running it sends timer.snapshot(now) as
        // the new state.
        OutlinedButton(
            onClick = {
                onTimerChange(
                    if (timer.runningSince == null) timer.resume(Instant.now()) else timer.snapshot(Instant.now()),
                )
            },
            enabled = !busy,
        ) { Text(if (timer.runningSince == null) "继续" else "暂停") }
        // Sends null straight to the caller, which in CoreCloudRecordEditor opens the cancel
        // confirmation.
        OutlinedButton(
            onClick = { onTimerChange(null) },
            enabled = !busy,
        ) { Text("取消") }
    }
    Text("退出表单会保留计时；保存后以本次记录为准。", style = MaterialTheme.typography.bodySmall)
}

/**
 * Drops fractions and never rolls minutes into hours: 125.9 gives "2:05" and 3700 gives "61:40".
 */
private fun Double.clock(): String {
    val total = toLong()
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DiaperFields(
    diaper: String,
    change: (String) -> Unit,
    base: JsonObject,
    patch: JsonObject,
    setPatch: (JsonObject) -> Unit,
    busy: Boolean,
) {
    FormSection("类型") {
        ChoiceTiles(
            options = listOf("pee" to "尿湿", "poop" to "便便", "both" to "都有"),
            selected = diaper,
            onSelect = change,
            category = CareCategory.DIAPER,
            enabled = !busy,
        )
    }
    if (diaper == "pee") return
    diaperOptions.forEach { (field, choices) ->
        FormSection(
            when (field) {
                "consistency" -> "大便量（选填）"
                "texture" -> "性状（选填）"
                "color" -> "颜色（选填）"
                else -> "内容物（可多选）"
            },
        ) {
            // The patch wins over the stored data, so the first click starts from the saved
            // selection.
            val element = patch[field] ?: base[field]
            val current: Set<String> = if (field == "contents") {
                (element as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: emptySet()
            } else {
                setOfNotNull((element as? JsonPrimitive)?.contentOrNull)
            }
            // Stored values missing from this list are kept because every click copies the whole
            // current set.
            if (current.any { selected -> choices.none { it.first == selected } }) Text(
                "包含其他已保存标签；修改本项时会保留。",
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                choices.forEach { (key, label) ->
                    FilterChip(
                        selected = key in current,
                        onClick = {
                            setPatch(
                                if (field == "contents") buildJsonObject {
                                    // For contents, the click toggles one key in a copy of the
                                    // current set and keeps all other patch fields.
                                    for (item in patch) put(item.key, item.value)
                                    put(
                                        field,
                                        JsonArray(
                                            current.toMutableSet()
                                                .also { selected -> if (key in selected) selected.remove(key) else selected.add(key) }
                                                .map { JsonPrimitive(it) },
                                        ),
                                    )
                                } else buildJsonObject {
                                    // Single-choice fields are set to the clicked key; clicking
                                    // the selected chip again leaves it selected.
                                    for (item in patch) put(item.key, item.value)
                                    put(field, key)
                                },
                            )
                        },
                        label = { Text(label) },
                        enabled = !busy,
                    )
                }
            }
        }
    }
}
