/*
 * Builds the Compose screens for a baby's family sharing (identity, members, invites and the
 * user's own relationship label) and for creating, joining or editing a baby profile, plus a
 * birthday date field and the mapping of failures to user messages. FamilyPage keeps its state
 * holders keyed on the baby id and hands them to content composables. Every change goes through
 * familyPageAction, which sets busy, runs the repository call, reloads the snapshot and sends any
 * exception to showFailure. BabyProfilePage keeps its form fields in saveable state; confirm lets
 * saveBabyProfile build the draft through currentBabyProfileDraft and then pick join, create or
 * edit. Invite validity is recomputed on resume and when the device time or time zone changes, and
 * two composition locals let callers supply a different clock and clipboard writer.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.briteto.babylog.cloud.family

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PersistableBundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.InitialAvatar
import com.briteto.babylog.ui.IsoDateDisplay
import com.briteto.babylog.ui.SaveBar
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SettingsRow
import com.briteto.babylog.ui.SubpageScaffold
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clock used to judge invite validity, defaulting to the UTC system clock; because the local is
 * static, providing a new value recomposes the whole subtree under the provider.
 */
internal val LocalFamilyInviteClock = staticCompositionLocalOf<Clock> { Clock.systemUTC() }

/**
 * Clipboard writer taking context, label and text and returning whether the copy succeeded;
 * defaults to copySensitiveText.
 */
internal val LocalFamilyInviteClipboardWriter =
    staticCompositionLocalOf<(Context, String, String) -> Boolean> { ::copySensitiveText }

/**
 * Every state holder is remembered with baby.id as key, so opening another baby discards the old
 * snapshot, error, busy flag, selected member and leave dialog, and the LaunchedEffect loads
 * again.
 */
@Composable
internal fun FamilyPage(
    repository: FamilyRepository,
    baby: CloudBaby,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    onManageBabies: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val snapshot = remember(baby.id) { mutableStateOf<FamilySnapshot?>(null) }
    val error = remember(baby.id) { mutableStateOf<String?>(null) }
    val busy = remember(baby.id) { mutableStateOf(false) }
    val selectedMember = remember(baby.id) { mutableStateOf<FamilyMember?>(null) }
    val relationship = remember(baby.id) { mutableStateOf("") }
    val confirmLeave = remember(baby.id) { mutableStateOf(false) }
    // The load receives the busy, snapshot, relationship and error holders; it is cancelled and
    // restarted whenever baby.id changes.
    LaunchedEffect(baby.id) { FamilyPageLoad(repository, baby, busy, snapshot, relationship, onChanged, error).run() }
    // Back presses are ignored while an action is running, so the page cannot close mid-request.
    BackHandler { if (!busy.value) onClose() }
    SubpageScaffold("成员与邀请", onClose, Modifier.testTag("page-family"), false, !busy.value, actions = {
        FamilyPageRefreshMenu(busy, error, scope, snapshot, repository, baby, onChanged)
    }) {
        FamilyPageSubpageContent(busy, error, scope, snapshot, repository, baby, onChanged, selectedMember, relationship, onManageBabies, confirmLeave)
    }
    // A non-null selected member shows the removal dialog; the selection is cleared before the
    // action starts so the dialog closes at once, and the snapshot is reloaded after removal.
    selectedMember.value?.let { member ->
        AlertDialog(
            onDismissRequest = { selectedMember.value = null },
            confirmButton = {
                TextButton(onClick = {
                    selectedMember.value = null
                    scope.familyPageAction(busy, error, repository, baby, onChanged, snapshot) { repository.removeMember(baby, member) }
                }, enabled = !busy.value) { Text("移除") }
            },
            dismissButton = { TextButton(onClick = { selectedMember.value = null }) { Text("取消") } },
            title = { Text("${member.label} · ${member.role.label}") },
            text = { Text("成员") },
        )
    }
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave.value = false
                    scope.familyPageAction(busy, error, repository, baby, onChanged, snapshot) {
                        // onChanged and onClose run only if leave returns normally, and before
                        // familyPageAction reloads the snapshot; if leave throws, neither runs and
                        // showFailure handles it.
                        repository.leave(baby)
                        onChanged()
                        onClose()
                    }
                }, enabled = !busy.value) { Text("离开") }
            },
            dismissButton = { TextButton(onClick = { confirmLeave.value = false }) { Text("取消") } },
            title = { Text("离开宝宝") },
            text = { Text("离开后将无法查看这个宝宝的记录。") },
        )
    }
}

/**
 * Lost access (signed out or forbidden) drops the snapshot and tells the caller to refresh.
 */
internal fun showFailure(
    onChanged: () -> Unit,
    error: MutableState<String?>,
    snapshot: MutableState<FamilySnapshot?>,
    e: Exception,
) {
    // The message is set in every case; only whether the snapshot survives depends on the kind of
    // failure.
    error.value = familyMessage(e)
    if (e is AuthException || (e as? FamilyException)?.failure == FamilyFailure.FORBIDDEN) {
        snapshot.value = null
        onChanged()
    } else {
        // Any other failure, such as a plain IOException, keeps members and invites but resets the
        // entitlement to unknown, so no stale entitlement value stays on screen.
        snapshot.value = snapshot.value?.copy(entitlement = FamilyEntitlement.unknown)
    }
}

/**
 * Runs one action and then reloads the page. A second action while one is running is ignored.
 * Busy is cleared in finally, so a failure never leaves the page locked.
 */
internal fun CoroutineScope.familyPageAction(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: FamilyRepository,
    baby: CloudBaby,
    onChanged: () -> Unit,
    snapshot: MutableState<FamilySnapshot?>,
    block: suspend () -> Unit,
) {
    // busy is set synchronously before launch, so a second call made before the coroutine starts
    // already sees it and returns.
    if (busy.value) return
    busy.value = true
    // Clearing the error hides the previous failure text while the new action runs.
    error.value = null
    launch {
        try {
            block()
            // The reload happens only after block succeeds; a failing reload also goes to
            // showFailure even though the action itself went through.
            snapshot.value = repository.load(baby)
        } catch (e: CancellationException) {
            // Cancellation, such as the page's scope ending when it leaves composition, is
            // rethrown rather than shown as an error; finally still clears busy.
            throw e
        } catch (e: Exception) {
            showFailure(onChanged, error, snapshot, e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * With no snapshot, both rows receive null values, as during loading or after access was lost.
 */
@Composable
internal fun FamilyIdentity(snapshot: FamilySnapshot?) {
    SettingsGroup(title = "我的身份与权益") {
        SettingsRow("我的身份", value = snapshot?.role?.label)
        SettingsRow("账号权益", value = snapshot?.entitlement?.label, showDivider = false)
    }
}

@Composable
internal fun FamilyMembers(
    snapshot: FamilySnapshot?,
    baby: CloudBaby,
    busy: Boolean,
    onRole: (FamilyMember, FamilyRole) -> Unit,
    onRemove: (FamilyMember) -> Unit,
) {
    // The owner's row uses the baby's stored owner_relationship when it is non-blank, otherwise a
    // fixed default label.
    val ownerLabel = baby.raw.text("owner_relationship")?.takeIf { it.isNotBlank() } ?: "所有者"
    SettingsGroup(title = "成员") {
        // The group header renders regardless; member content appears only once a snapshot exists.
        snapshot?.let { FamilyMembersContent(ownerLabel, it, busy, onRole, onRemove) }
    }
}

/**
 * Row with an initial avatar, a label and optional trailing content placed below the label.
 */
@Composable
internal fun MemberRow(name: String, label: String, showDivider: Boolean, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        InitialAvatar(name, size = 36.dp)
        Column(Modifier.weight(1f).padding(top = 6.dp)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            trailing()
        }
    }
    // The 64dp inset equals the 16dp start padding plus the 36dp avatar plus the 12dp spacing, so
    // the divider lines up with the text column.
    if (showDivider) HorizontalDivider(Modifier.padding(start = 64.dp), thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
}

/**
 * Both the field and the save button are disabled while busy; onDone is the caller's save.
 */
@Composable
internal fun OwnRelationship(name: String, onChange: (String) -> Unit, busy: Boolean, onDone: () -> Unit) {
    SettingsGroup(title = "我的称谓") {
        OutlinedTextField(name, onChange, Modifier.fillMaxWidth().padding(16.dp), enabled = !busy, singleLine = true, label = { Text("我的称谓") })
        TextButton(onClick = onDone, enabled = !busy) { Text("保存称谓") }
    }
}

// Re-checks invite validity when the screen resumes or the device time / time zone changes.
@Composable
private fun rememberInviteAvailable(invite: FamilyInvite?, clock: Clock): MutableState<Boolean> {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The initial value is computed synchronously, so the first frame already shows validity; it
    // is false when there is no invite.
    val available = remember(invite, clock) { mutableStateOf(invite?.isValidAt(clock.instant()) == true) }
    // The counter serves only as a key to restart the expiry watcher after each refresh, so it
    // works from the fresh clock reading.
    val refreshVersion = remember(invite, clock) { mutableIntStateOf(0) }
    DisposableEffect(invite, clock, context, lifecycle) {
        // Without an invite there is nothing to observe, so the effect registers nothing and
        // disposes of nothing.
        if (invite == null) return@DisposableEffect onDispose { }
        fun refresh() {
            available.value = invite.isValidAt(clock.instant())
            refreshVersion.intValue += 1
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                refresh()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        lifecycle.addObserver(observer)
        // Disposal runs whenever any key changes or the composable leaves composition, so a new
        // invite, clock, context or lifecycle gets a fresh observer and receiver.
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterReceiver(receiver)
        }
    }
    // Restarts watchInviteExpiry for the current invite whenever the invite, the clock or the
    // refresh counter changes.
    LaunchedEffect(invite, clock, refreshVersion.intValue) {
        if (invite != null) watchInviteExpiry(invite, clock, available)
    }
    return available
}

@Composable
internal fun FamilyInvites(
    state: FamilySnapshot,
    busy: Boolean,
    onInvite: (FamilyRole) -> Unit,
    onRevoke: (FamilyInvite) -> Unit,
) {
    val colors = BabyLogTheme.colors
    val context = LocalContext.current
    val clock = LocalFamilyInviteClock.current
    val clipboardWriter = LocalFamilyInviteClipboardWriter.current
    // Validity of the current invite, kept current by rememberInviteAvailable.
    val clockAvailable = rememberInviteAvailable(state.invite, clock)
    val inviteId = state.invite?.id
    // The copied flag is keyed on the invite id, so a new or revoked invite resets it to false.
    val copied = remember(inviteId) { mutableStateOf(false) }
    SettingsGroup(title = "邀请家人") {
        FamilyInvitesContent(state, colors, busy, clockAvailable, copied, clock, clipboardWriter, context, onRevoke, onInvite)
    }
}

/**
 * Marks the clip with EXTRA_IS_SENSITIVE so the system can hide its content in clipboard previews;
 * runCatching turns any exception into false.
 */
internal fun copySensitiveText(
    context: Context,
    label: String,
    value: String,
): Boolean = runCatching {
    val clip = ClipData.newPlainText(label, value).apply {
        description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    // requireNotNull turns a missing ClipboardManager into an exception, which runCatching reports
    // as false.
    requireNotNull(context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(clip)
}.isSuccess

/**
 * Edits when baby is given, joins when the join-code mode is on, and otherwise creates a new baby.
 */
@Composable
internal fun BabyProfilePage(
    repository: FamilyRepository,
    babyCount: Int,
    onSaved: (CloudBaby) -> Unit,
    onClose: () -> Unit,
    baby: CloudBaby? = null,
    editable: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // The zone id is saved so the form keeps the same zone across recreation; the ZoneId is
    // rebuilt from it on every composition.
    val zoneId = rememberSaveable { ZoneId.systemDefault().id }
    val timeZone = ZoneId.of(zoneId)
    // The draft built from the stored baby in that zone, recomputed when the baby id or zone
    // changes; null when creating.
    val initialDraft = remember(baby?.id, zoneId) { baby?.let { BabyProfileDraft.from(it, timeZone) } }
    val initialGrowth = initialDraft?.growthDetails
    // Saved across recreation, so repeated create attempts from the same page pass the same key to
    // createBaby.
    val idempotencyKey = rememberSaveable { UUID.randomUUID().toString() }
    val showJoinCode = rememberSaveable { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf(initialDraft?.name.orEmpty()) }
    // Defaults to today in the saved zone, kept as ISO text such as 2024-03-05.
    val birthDate = rememberSaveable {
        mutableStateOf(initialDraft?.birthDate?.toString() ?: LocalDate.now(timeZone).toString())
    }
    val gender = rememberSaveable { mutableStateOf(initialDraft?.gender ?: "unknown") }
    val ownerRelationship = rememberSaveable { mutableStateOf(initialDraft?.ownerRelationship.orEmpty()) }
    val joinCode = rememberSaveable { mutableStateOf("") }
    val preterm = rememberSaveable { mutableStateOf(initialGrowth?.isPreterm ?: false) }
    val correctedAgeEnabled = rememberSaveable {
        // A stored value of null counts as on; only an explicit false starts the switch off.
        mutableStateOf(initialGrowth?.correctedAgeEnabled != false)
    }
    // "preserve" maps to no replacement source in currentBabyProfileDraft, so stored gestation
    // data and due date are kept unless the user picks another source.
    val growthSourceValue = rememberSaveable { mutableStateOf("preserve") }
    val gestationWeeks = rememberSaveable { mutableStateOf(initialGrowth?.gestationalAgeWeeks?.toString().orEmpty()) }
    val gestationDays = rememberSaveable { mutableStateOf(initialGrowth?.gestationalAgeDays?.toString().orEmpty()) }
    val dueDate = rememberSaveable { mutableStateOf(initialGrowth?.dueDate?.toString().orEmpty()) }
    // saving and error are not saveable, so they start fresh after recreation.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Controls only the save bar: for example, on the create page with join off and babyCount 2 it
    // is hidden, while editing or joining always shows it unless saving.
    val showForm = !saving.value && (baby != null || showJoinCode.value || babyCount < 2)

    fun confirm() {
        // saving is set before launch, and the save bar is disabled while it is true.
        saving.value = true
        error.value = null
        scope.launch {
            try {
                // The draft is built inside the try, so parse failures land in the catch and clear
                // saving.
                onSaved(saveBabyProfile(repository, baby, editable, timeZone, idempotencyKey, showJoinCode.value, joinCode.value) {
                    currentBabyProfileDraft(initialGrowth, zoneId, preterm.value, growthSourceValue.value, correctedAgeEnabled.value, gestationWeeks.value, gestationDays.value, dueDate.value, name.value, birthDate.value, gender.value, ownerRelationship.value)
                })
            } catch (e: Exception) {
                // Every failure, including parse errors from the draft, is shown through
                // familyMessage.
                error.value = familyMessage(e)
            } finally {
                saving.value = false
            }
        }
    }
    // Back presses are ignored while a save is in flight.
    BackHandler { if (!saving.value) onClose() }
    SubpageScaffold(
        if (baby != null) "编辑宝宝资料" else if (showJoinCode.value) "加入家庭" else "添加宝宝",
        onClose, Modifier.testTag("page-baby-profile"), leading = {
        BabyProfilePageContent(onClose, saving.value)
    }, bottomBar = {
        if (showForm) SaveBar(if (showJoinCode.value) "加入" else "保存", ::confirm, enabled = !saving.value)
    }) {
        BabyProfileFormContent(baby, showJoinCode, babyCount, name, joinCode, birthDate, timeZone, initialGrowth, preterm, correctedAgeEnabled, growthSourceValue, gestationWeeks, gestationDays, dueDate, editable, ownerRelationship, error, saving, gender, zoneId)
    }
}

/**
 * Turns the raw form text into a BabyProfileDraft, throwing on text that cannot be parsed.
 */
internal fun currentBabyProfileDraft(
    original: BabyGrowthDetailsDraft?,
    timeZoneId: String,
    preterm: Boolean,
    gestationSource: String,
    correctionEnabled: Boolean,
    gestationWeeksText: String,
    gestationDaysText: String,
    assessmentDueDateText: String,
    rawBabyName: String,
    rawBirthDate: String,
    genderValue: String,
    relationshipValue: String,
): BabyProfileDraft {
    // Blank text gives null, digits give their value and anything else throws; for example " 36 "
    // gives 36, "" gives null and "3a" throws. Days use the same parser.
    fun parseWeeks(value: String): Int? =
        value.trim().takeIf { it.isNotEmpty() }?.let {
            it.toIntOrNull() ?: throw IllegalArgumentException("请填写有效的孕周和天数")
        }
    // A source is set only for a preterm baby and only for "gestation" or "due"; any other value,
    // including "preserve", gives null.
    val source = gestationSource.takeIf { preterm }?.let {
        when (it) {
            "gestation" -> BabyGrowthSource.GESTATION
            "due" -> BabyGrowthSource.DUE_DATE
            else -> null
        }
    }
    // Growth details are built only from stored ones; when creating, original is null, so
    // savedGrowth is null and every growth input is ignored.
    val savedGrowth = original?.copy(
        isPreterm = preterm,
        gestationalAgeWeeks = if (source == BabyGrowthSource.GESTATION) parseWeeks(gestationWeeksText) else original.gestationalAgeWeeks,
        gestationalAgeDays = if (source == BabyGrowthSource.GESTATION) parseWeeks(gestationDaysText) else original.gestationalAgeDays,
        dueDate = when (source) {
            // Blank due-date text gives null, clearing the stored date; non-ISO text makes
            // LocalDate.parse throw.
            BabyGrowthSource.DUE_DATE -> assessmentDueDateText.takeIf { it.isNotBlank() }?.let(LocalDate::parse)
            else -> original.dueDate
        },
        // An untouched switch keeps the stored value, which may be unset.
        correctedAgeEnabled = if (correctionEnabled == (original.correctedAgeEnabled != false)) original.correctedAgeEnabled else correctionEnabled,
        replaceSource = source,
    )
    // The birth date must be ISO text; LocalDate.parse throws otherwise.
    return BabyProfileDraft(rawBabyName, LocalDate.parse(rawBirthDate), genderValue, relationshipValue, savedGrowth, timeZoneId)
}

/**
 * Joins with the code, creates a new baby under the page's idempotency key, or edits the given
 * baby. A relationship the page may not edit is sent as stored.
 */
internal suspend fun saveBabyProfile(
    repository: FamilyRepository,
    baby: CloudBaby?,
    editable: Boolean,
    zone: ZoneId,
    id: String,
    join: Boolean,
    code: String,
    draft: () -> BabyProfileDraft,
): CloudBaby {
    // The draft is built before the branch, so invalid input fails in every mode before any
    // repository call.
    val current = draft()
    return when {
        baby != null -> repository.editBaby(
            baby,
            if (editable) current else current.copy(ownerRelationship = BabyProfileDraft.from(baby, zone).ownerRelationship),
        )
        // Joining sends only the code, name and relationship; the parsed birth date, gender and
        // growth fields are not passed.
        join -> repository.join(code, current.name, current.ownerRelationship)
        else -> repository.createBaby(current, id)
    }
}

/**
 * Wraps the growth inputs in a form section and forwards every value and callback unchanged to
 * BabyGrowthProfileFieldsContent.
 */
@Composable
internal fun BabyGrowthProfileFields(
    details: BabyGrowthDetailsDraft,
    preterm: Boolean,
    onPretermChange: (Boolean) -> Unit,
    correctionEnabled: Boolean,
    onCorrectionEnabledChange: (Boolean) -> Unit,
    gestationSource: String,
    onSourceChange: (String) -> Unit,
    weeksText: String,
    onWeeksChange: (String) -> Unit,
    daysText: String,
    onDaysChange: (String) -> Unit,
    dueDateText: String,
    onDueDateChange: (String) -> Unit,
    busy: Boolean,
    zone: ZoneId,
) {
    FormSection("成长月龄资料") {
        BabyGrowthProfileFieldsContent(preterm, details, onSourceChange, busy, gestationSource, weeksText, onWeeksChange, daysText, onDaysChange, dueDateText, onDueDateChange, zone, onPretermChange, correctionEnabled, onCorrectionEnabledChange)
    }
}

/**
 * Text field that shows the typed value through IsoDateDisplay, with a button that opens a date
 * picker; the open flag is saveable, so the picker survives recreation.
 */
@Composable
internal fun BirthdayField(
    value: String,
    onValueChange: (String) -> Unit,
    busy: Boolean,
    zone: ZoneId = ZoneId.systemDefault(),
    label: String = "生日（年-月-日）",
    picker: String = "选择生日",
    required: Boolean = true,
) {
    var selecting by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(value, onValueChange, enabled = !busy, label = { Text(label) }, trailingIcon = { TextButton(onClick = { selecting = true }, enabled = !busy) { Text(picker) } }, visualTransformation = IsoDateDisplay, singleLine = true, modifier = Modifier.fillMaxWidth())
    if (selecting) {
        // Today is taken in zone, so near midnight it can differ from the UTC date.
        val today = LocalDate.now(zone)
        // The picker works in UTC-midnight milliseconds per day, so today is expressed that way
        // too.
        val todayMillis = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // When required is set, dates after today are neither preselected nor selectable.
        val initialMillis = runCatching { LocalDate.parse(value) }.getOrNull()
            ?.takeIf { !required || it <= today }
            ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli() ?: todayMillis
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            selectableDates = object : SelectableDates {
                // With required set, only days up to today can be picked; without it, any day can.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = !required || utcTimeMillis <= todayMillis

                // With required set, years after the current one are not offered.
                override fun isSelectableYear(year: Int): Boolean = !required || year <= today.year
            },
        )
        DatePickerDialog(
            onDismissRequest = { selecting = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Reading the selection back through UTC returns the same calendar day the
                        // picker showed, whatever zone is.
                        onValueChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    selecting = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { selecting = false }) { Text("取消") } },
        ) { DatePicker(state) }
    }
}

/**
 * Session problems share one sign-in message; any other auth reason, unlisted family failure or
 * other exception gets the same generic retry text.
 */
internal fun familyMessage(error: Exception): String = when (error) {
    is AuthException -> when (error.reason) {
        // Missing, expired and changed sessions all ask the user to sign in again.
        AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED, AuthFailure.SESSION_CHANGED -> "登录状态已变化，请重新登录后操作。"
        AuthFailure.STORAGE -> "本机存储暂时不可用，请保留数据并稍后重试。"
        AuthFailure.RATE_LIMITED -> "操作过于频繁，请稍后重试并核对结果。"
        else -> "暂时无法连接，请稍后重试并核对操作结果。"
    }
    is FamilyException -> when (error.failure) {
        // Matches showFailure, which also clears the snapshot on this failure.
        FamilyFailure.FORBIDDEN -> "你的访问权限已变化，请刷新宝宝列表。"
        FamilyFailure.INVALID_INPUT -> "请检查姓名、日期、称谓和成长月龄资料；姓名和称谓最多24个字。"
        FamilyFailure.INVITE_INVALID -> "邀请码可能已失效，或宝宝姓名不匹配，请向邀请人核对。"
        FamilyFailure.LIMIT -> "已达到本版本的免费新增额度。已有宝宝和成员仍可访问。"
        FamilyFailure.UNAVAILABLE -> "此环境暂未开放宝宝建档，请稍后重试。"
        // The outcome of an invalid response is unknown, so the text asks the user to refresh and
        // check rather than create the baby again.
        FamilyFailure.INVALID_RESPONSE -> "暂未确认操作结果，请刷新后核对，勿重复建档。"
        FamilyFailure.CONFLICT -> "资料已在其他设备更新或访问权限变化，请刷新后再编辑。"
        else -> "暂时无法连接，请稍后重试并核对操作结果。"
    }
    else -> "暂时无法连接，请稍后重试并核对操作结果。"
}
