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
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SubpageScaffold
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * A composition local so callers can provide their own clock for invite expiry checks.
 */
internal val LocalFamilyInviteClock = staticCompositionLocalOf<Clock> { Clock.systemUTC() }

/**
 * The writer returns whether the copy succeeded.
 */
internal val LocalFamilyInviteClipboardWriter =
    staticCompositionLocalOf<(Context, String, String) -> Boolean> { ::copySensitiveText }

@Composable
internal fun FamilyPage(
    repository: FamilyRepository,
    baby: CloudBaby,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // All page state is keyed on baby.id, so switching to another baby starts from a clean state.
    var snapshot by remember(baby.id) { mutableStateOf<FamilySnapshot?>(null) }
    var error by remember(baby.id) { mutableStateOf<String?>(null) }
    var busy by remember(baby.id) { mutableStateOf(false) }
    var selectedMember by remember(baby.id) { mutableStateOf<FamilyMember?>(null) }
    var showCodeDialog by remember(baby.id) { mutableStateOf(false) }
    var inviteCode by remember(baby.id) { mutableStateOf("") }
    // Lost access (signed out or forbidden) drops the snapshot and tells the caller to refresh.
    fun failed(e: Exception) {
        error = familyMessage(e)
        if (e is AuthException || (e as? FamilyException)?.failure == FamilyFailure.FORBIDDEN) {
            snapshot = null
            onChanged()
        } else {
            // Other failures keep the members visible but mark the entitlement unknown.
            snapshot = snapshot?.copy(entitlement = FamilyEntitlement.unknown)
        }
    }
    // A second action while one is running is ignored. Busy is cleared in finally, so a failure
    // never leaves the page locked.
    fun action(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                failed(e)
            } finally {
                busy = false
            }
        }
    }
    LaunchedEffect(baby.id) { familyPageLoad(repository, baby, { snapshot = it }, ::failed) }
    // Back is ignored while an action is running.
    BackHandler { if (!busy) onDismiss() }
    SubpageScaffold("成员与邀请", onDismiss, Modifier.testTag("page-family"), false, !busy, actions = {
        familyPageActions(snapshot, repository, baby, busy, ::action)
    }) {
        familyPageBody(snapshot, error, busy, repository, baby, onChanged, onBack, { selectedMember = it }, inviteCode, { inviteCode = it }, { showCodeDialog = true }, ::action)
    }
    selectedMember?.let { member ->
        AlertDialog(
            onDismissRequest = { selectedMember = null },
            confirmButton = { familyMemberConfirm(repository, baby, member, onChanged, busy, { selectedMember = null }, ::action) },
            dismissButton = { TextButton(onClick = { selectedMember = null }) { Text("取消") } },
            title = { familyMemberDetails(member) },
            text = { Text("成员") },
        )
    }
    if (showCodeDialog) {
        AlertDialog(
            onDismissRequest = { showCodeDialog = false },
            confirmButton = { familyInviteConfirm(repository, baby, onChanged, onDismiss, busy, { showCodeDialog = false }, ::action) },
            dismissButton = { TextButton(onClick = { showCodeDialog = false }) { Text("取消") } },
            title = { Text("加入家庭") },
            text = { Text("邀请码") },
        )
    }
}

@Composable
private fun FamilyIdentity(snapshot: FamilySnapshot?) {
    SettingsGroup(title = "我的身份与权益") {
        familyIdentityBody(snapshot)
    }
}

@Composable
private fun FamilyMembers(
    snapshot: FamilySnapshot?,
    baby: CloudBaby,
    editable: Boolean,
    onRole: (FamilyMember, FamilyRole) -> Unit,
    onRemove: (FamilyMember) -> Unit,
) {
    // A missing or blank relationship falls back to the default owner label.
    val ownerLabel = baby.raw.text("owner_relationship")?.takeIf { it.isNotBlank() } ?: "所有者"
    SettingsGroup(title = "成员") {
        familyMembersBody(snapshot, ownerLabel, editable, onRole, onRemove)
    }
}

@Composable
private fun MemberRow(name: String, label: String, showDivider: Boolean, trailing: @Composable () -> Unit = {}) {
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
    // The 64 dp inset is the 16 dp start padding plus the 36 dp avatar plus the 12 dp spacing, so
    // the divider starts under the label text rather than under the avatar.
    if (showDivider) HorizontalDivider(Modifier.padding(start = 64.dp), thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
}

@Composable
private fun OwnRelationship(name: String, onChange: (String) -> Unit, showDivider: Boolean, onDone: () -> Unit) {
    SettingsGroup(title = "我的称谓") {
        ownRelationshipBody(name, onChange, showDivider, onDone)
    }
}

// Re-checks invite validity when the screen resumes or the device time / time zone changes.
@Composable
private fun rememberInviteAvailable(invite: FamilyInvite?, clock: Clock): MutableState<Boolean> {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The initial value is computed synchronously so the first frame already reflects whether the
    // invite is valid.
    val available = remember(invite, clock) { mutableStateOf(invite?.isValidAt(clock.instant()) == true) }
    // Bumping this counter restarts the expiry watcher below, so after a resume or clock change it
    // re-arms from the current time.
    val refreshVersion = remember(invite, clock) { mutableIntStateOf(0) }
    DisposableEffect(invite, clock, context, lifecycle) {
        // Without an invite, no receiver or observer is registered.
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
        // From API 33 the export flag is passed explicitly. A not-exported receiver still gets
        // these system time broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        lifecycle.addObserver(observer)
        // The effect is keyed on invite, clock, context and lifecycle, so each change unregisters
        // the old receiver and observer before new ones are added.
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterReceiver(receiver)
        }
    }
    LaunchedEffect(invite, clock, refreshVersion.intValue) {
        if (invite != null) watchInviteExpiry(invite, clock, available)
    }
    return available
}

@Composable
internal fun FamilyInvites(
    state: FamilySnapshot,
    editable: Boolean,
    onInvite: (FamilyRole) -> Unit,
    onRevoke: (FamilyInvite) -> Unit,
) {
    val colors = BabyLogTheme.colors
    val context = LocalContext.current
    val clock = LocalFamilyInviteClock.current
    val clipboardWriter = LocalFamilyInviteClipboardWriter.current
    val clockAvailable = rememberInviteAvailable(state.invite, clock)
    val inviteId = state.invite?.id
    // The copied flag resets whenever a different invite is shown.
    val copied = remember(inviteId) { mutableStateOf(false) }
    SettingsGroup(title = "邀请家人") {
        familyInvitesBody(state, colors, editable, clockAvailable, copied, clock, clipboardWriter, context, onRevoke, onInvite)
    }
}

/**
 * EXTRA_IS_SENSITIVE asks the system to hide the copied value in clipboard previews. Any
 * exception, including a missing ClipboardManager, returns false instead of crashing.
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
    requireNotNull(context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(clip)
}.isSuccess

@Composable
internal fun BabyProfilePage(
    repository: FamilyRepository,
    babyCount: Int,
    onSaved: (CloudBaby) -> Unit,
    onDismiss: () -> Unit,
    baby: CloudBaby? = null,
    editable: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // The zone id is saved as a string so recreation keeps the same zone that the default birth
    // date and draft were built with.
    val zoneId = rememberSaveable { ZoneId.systemDefault().id }
    val timeZone = ZoneId.of(zoneId)
    val initialDraft = remember(baby?.id, zoneId) { baby?.let { BabyProfileDraft.from(it, timeZone) } }
    val initialGrowth = initialDraft?.growthDetails
    // The key is saved across recreation, so it stays the same for the whole life of this page.
    val idempotencyKey = rememberSaveable { UUID.randomUUID().toString() }
    var showJoinCode by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf(initialDraft?.name.orEmpty()) }
    var birthDate by rememberSaveable {
        mutableStateOf(initialDraft?.birthDate?.toString() ?: LocalDate.now(timeZone).toString())
    }
    var gender by rememberSaveable { mutableStateOf(initialDraft?.gender ?: "unknown") }
    var ownerRelationship by rememberSaveable { mutableStateOf(initialDraft?.ownerRelationship.orEmpty()) }
    var joinCode by rememberSaveable { mutableStateOf("") }
    var preterm by rememberSaveable { mutableStateOf(initialGrowth?.isPreterm ?: false) }
    var correctedAgeEnabled by rememberSaveable {
        // Both a null and a true stored value start the switch on.
        mutableStateOf(initialGrowth?.correctedAgeEnabled != false)
    }
    var growthSourceValue by rememberSaveable { mutableStateOf("preserve") }
    var gestationWeeks by rememberSaveable { mutableStateOf(initialGrowth?.gestationalAgeWeeks?.toString().orEmpty()) }
    var gestationDays by rememberSaveable { mutableStateOf(initialGrowth?.gestationalAgeDays?.toString().orEmpty()) }
    var dueDate by rememberSaveable { mutableStateOf(initialGrowth?.dueDate?.toString().orEmpty()) }
    // Saving and error are deliberately not saveable, so they reset after recreation.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The form is hidden while saving. For a new baby it shows only when fewer than two babies
    // exist, unless join-code mode is on; for example, with babyCount 2 it appears only after
    // choosing to join.
    val showForm = !saving && (baby != null || showJoinCode || babyCount < 2)

    fun currentDraft(): BabyProfileDraft {
        // A blank field yields null. Non-numeric text throws IllegalArgumentException.
        fun parseWeeks(value: String): Int? =
            value.trim().takeIf { it.isNotEmpty() }?.let {
                it.toIntOrNull() ?: throw IllegalArgumentException("请填写有效的孕周和天数")
            }
        // A source is chosen only for a preterm baby. "preserve" or any other unknown value maps
        // to null, which keeps the stored gestation and due date.
        val source = growthSourceValue.takeIf { preterm }?.let {
            when (it) {
                "gestation" -> BabyGrowthSource.GESTATION
                "due" -> BabyGrowthSource.DUE_DATE
                else -> null
            }
        }
        // With no stored growth details, savedGrowth is null and the growth inputs are not
        // included in the draft.
        val savedGrowth = initialGrowth?.copy(
            isPreterm = preterm,
            gestationalAgeWeeks = if (source == BabyGrowthSource.GESTATION) parseWeeks(gestationWeeks) else initialGrowth.gestationalAgeWeeks,
            gestationalAgeDays = if (source == BabyGrowthSource.GESTATION) parseWeeks(gestationDays) else initialGrowth.gestationalAgeDays,
            dueDate = when (source) {
                // A blank due date becomes null. Malformed text makes LocalDate.parse throw.
                BabyGrowthSource.DUE_DATE -> dueDate.takeIf { it.isNotBlank() }?.let(LocalDate::parse)
                else -> initialGrowth.dueDate
            },
            // An untouched switch keeps the stored value, which may be unset.
            correctedAgeEnabled = if (correctedAgeEnabled == (initialGrowth.correctedAgeEnabled != false)) initialGrowth.correctedAgeEnabled else correctedAgeEnabled,
            source = source,
        )
        return BabyProfileDraft(name, LocalDate.parse(birthDate), gender, ownerRelationship, savedGrowth, zoneId)
    }
    fun confirm() {
        saving = true
        error = null
        scope.launch {
            try {
                // The draft is built inside the try through a function reference, so parse
                // failures land in the catch and clear saving.
                onSaved(saveBabyProfile(repository, baby, editable, timeZone, idempotencyKey, showJoinCode, joinCode, ::currentDraft))
            } catch (e: Exception) {
                error = familyMessage(e)
            } finally {
                saving = false
            }
        }
    }
    // Back is ignored while a save is in flight.
    BackHandler { if (!saving) onDismiss() }
    SubpageScaffold(
        if (baby != null) "编辑宝宝资料" else if (showJoinCode) "加入家庭" else "添加宝宝",
        onDismiss, Modifier.testTag("page-baby-profile"), topbar = {
        babyProfileTop(onDismiss, saving)
    }, body = {
        babyProfileBody(baby, showJoinCode, { showJoinCode = it }, babyCount, name, { name = it }, birthDate, { birthDate = it }, gender, { gender = it }, ownerRelationship, { ownerRelationship = it }, joinCode, { joinCode = it }, initialGrowth, preterm, { preterm = it }, correctedAgeEnabled, { correctedAgeEnabled = it }, growthSourceValue, { growthSourceValue = it }, gestationWeeks, { gestationWeeks = it }, gestationDays, { gestationDays = it }, dueDate, { dueDate = it }, editable, timeZone, zoneId, error, saving)
    }, bottom = {
        babyProfileBottom(showForm, saving, ::confirm)
    })
}

@Composable
private fun BabyGrowthProfileFields(
    draft: BabyGrowthDetailsDraft?,
    editable: Boolean,
    onPreterm: (Boolean) -> Unit,
    correctedAgeEnabled: Boolean,
    onCorrectedAgeEnabled: (Boolean) -> Unit,
    gestationWeeks: String,
    onGestationWeeks: (String) -> Unit,
    gestationDays: String,
    onGestationDays: (String) -> Unit,
    dueDate: String,
    onDueDate: (String) -> Unit,
    growthSourceValue: String,
    onGrowthSource: (String) -> Unit,
    editableGrowthSource: Boolean,
    zone: ZoneId,
) {
    FormSection("成长月龄资料") {
        babyGrowthFields(draft, editable, onPreterm, correctedAgeEnabled, onCorrectedAgeEnabled, gestationWeeks, onGestationWeeks, gestationDays, onGestationDays, dueDate, onDueDate, growthSourceValue, onGrowthSource, editableGrowthSource, zone)
    }
}

@Composable
private fun BirthdayField(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    zoneId: ZoneId = ZoneId.systemDefault(),
    label: String = "生日（年-月-日）",
    placeholder: String = "选择生日",
    allowFuture: Boolean = true,
) {
    var selecting by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(value, onChange, enabled = !enabled, label = { Text(label) }, trailingIcon = { TextButton(onClick = { selecting = true }, enabled = !enabled) { Text(placeholder) } }, visualTransformation = IsoDateDisplay, singleLine = true, modifier = Modifier.fillMaxWidth())
    if (selecting) {
        // Today is taken in zoneId, so near midnight it can differ from the UTC date.
        val today = LocalDate.now(zoneId)
        // The date picker works in UTC-midnight milliseconds, so "today" in the chosen zone is
        // converted at UTC start of day. A day N days after the epoch becomes N × 86,400,000 ms,
        // which lines up with the values the picker compares.
        val todayMillis = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // When allowFuture is set, dates after today are neither preselected nor selectable.
        val initialMillis = runCatching { LocalDate.parse(value) }.getOrNull()
            ?.takeIf { !allowFuture || it <= today }
            ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli() ?: todayMillis
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = !allowFuture || utcTimeMillis <= todayMillis

                // Whole future years are also removed from the year list under the same rule as
                // single dates.
                override fun isSelectableYear(year: Int): Boolean = !allowFuture || year <= today.year
            },
        )
        DatePickerDialog(
            onDismissRequest = { selecting = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Reading the selection back through UTC returns the same calendar day the
                        // picker showed, whatever zoneId is.
                        onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    selecting = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { selecting = false }) { Text("取消") } },
        ) { DatePicker(state) }
    }
}

/**
 * Any exception that is neither an auth nor a family failure, including input parse errors, gets
 * the generic connection message.
 */
internal fun familyMessage(error: Exception): String = when (error) {
    is AuthException -> when (error.reason) {
        AuthFailure.SIGN_IN_REQUIRED, AuthFailure.EXPIRED, AuthFailure.SESSION_CHANGED -> "登录状态已变化，请重新登录后操作。"
        AuthFailure.STORAGE -> "本机存储暂时不可用，请保留数据并稍后重试。"
        AuthFailure.RATE_LIMITED -> "操作过于频繁，请稍后重试并核对结果。"
        else -> "暂时无法连接，请稍后重试并核对操作结果。"
    }
    is FamilyException -> when (error.failure) {
        FamilyFailure.FORBIDDEN -> "你的访问权限已变化，请刷新宝宝列表。"
        FamilyFailure.INVALID_INPUT -> "请检查姓名、日期、称谓和成长月龄资料；姓名和称谓最多24个字。"
        FamilyFailure.INVITE_INVALID -> "邀请码可能已失效，或宝宝姓名不匹配，请向邀请人核对。"
        FamilyFailure.LIMIT -> "已达到本版本的免费新增额度。已有宝宝和成员仍可访问。"
        FamilyFailure.UNAVAILABLE -> "此环境暂未开放宝宝建档，请稍后重试。"
        FamilyFailure.INVALID_RESPONSE -> "暂未确认操作结果，请刷新后核对，勿重复建档。"
        FamilyFailure.CONFLICT -> "资料已在其他设备更新或访问权限变化，请刷新后再编辑。"
        else -> "暂时无法连接，请稍后重试并核对操作结果。"
    }
    else -> "暂时无法连接，请稍后重试并核对操作结果。"
}
