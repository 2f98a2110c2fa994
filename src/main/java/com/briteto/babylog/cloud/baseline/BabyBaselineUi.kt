/*
 * Compose screens for adding a baby's baseline data: birth and recent measurements, vaccines
 * already given and milestones already reached. BabyBaselineEntry shows a card that opens the
 * completion screen, but only when BabyBaseline.progress asks for it. BabyBaselineCompletionScreen
 * keeps the form in saveable state and can restore an unfinished batch from an optional
 * BaselinePersistence store. It also checks whether a birth-day measurement exists. On save it
 * builds a BaselineBatch, writes it to the store before submitting anything, and sends its
 * remaining items one at a time through onSave. After each result it writes the updated batch
 * back, so a retry resumes with only the items still outstanding. A duplicate milestone stops
 * submission until the user explicitly skips it, and results that arrive after isCurrent turns
 * false are dropped.
 */
package com.briteto.babylog.cloud.baseline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogCard
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.SectionHeader
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.SubpageScaffold
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun BabyBaselineEntry(
    baby: CloudBaby,
    events: List<CloudEvent>,
    recordsAvailable: Boolean,
    historyComplete: Boolean,
    onOpen: () -> Unit,
) {
    // Progress is recomputed only when one of the four inputs changes, not on every recomposition.
    val progress = remember(baby, events, recordsAvailable, historyComplete) {
        BabyBaseline.progress(baby, events, recordsAvailable, historyComplete)
    }
    // When progress says no profile entry is needed, the card is not drawn at all.
    if (!progress.showProfileEntry) return
    BabyLogCard {
        SectionHeader(
            "基础资料",
            subtitle = "可补充${progress.remainingSections.size}项资料",
        )
        Text(
            "出生 / 最近测量、疫苗与已发生的里程碑都可以跳过，不需要补齐每天的历史。",
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onOpen, modifier = Modifier.testTag("baseline-entry")) {
            Text("补充资料")
        }
    }
}

/**
 * Callers supply isCurrent so that results arriving after suspension can be dropped when the
 * screen no longer applies. onSave reports with a Boolean whether one item was accepted, and
 * onSaveFailure is asked for the reason only after a false result.
 */
@Composable
fun BabyBaselineCompletionScreen(
    baby: CloudBaby,
    events: List<CloudEvent>,
    recordsAvailable: Boolean,
    historyComplete: Boolean,
    canWrite: Boolean,
    isCurrent: () -> Boolean,
    onSave: suspend (BaselineSaveItem) -> Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onCheckBirth: suspend (LocalDate) -> Boolean? = { null },
    persistence: BaselinePersistence? = null,
    onSaveFailure: () -> CloudFailure? = { null },
) {
    val scope = rememberCoroutineScope()
    val progress = remember(baby, events, recordsAvailable, historyComplete) {
        BabyBaseline.progress(baby, events, recordsAvailable, historyComplete)
    }
    // Every draft field is keyed on baby.id, so switching babies starts an empty form. Saveable
    // state lets the drafts survive configuration changes.
    var birthWeight by rememberSaveable(baby.id) { mutableStateOf("") }
    var birthHeight by rememberSaveable(baby.id) { mutableStateOf("") }
    var birthHead by rememberSaveable(baby.id) { mutableStateOf("") }
    var recentWeight by rememberSaveable(baby.id) { mutableStateOf("") }
    var recentHeight by rememberSaveable(baby.id) { mutableStateOf("") }
    var recentHead by rememberSaveable(baby.id) { mutableStateOf("") }
    // Defaults to today in ISO form, which LocalDate.parse in startSave accepts; text in any other
    // form makes batch building throw and shows an error message instead of saving.
    var recentDate by rememberSaveable(baby.id) { mutableStateOf(LocalDate.now().toString()) }
    var vaccineQuery by rememberSaveable(baby.id) { mutableStateOf("") }
    var milestoneQuery by rememberSaveable(baby.id) { mutableStateOf("") }
    // The selection is kept as a JSON string so rememberSaveable can store it; `selected` below
    // decodes it, and toggle is the only writer besides the resets to "[]".
    var selectionJson by rememberSaveable(baby.id) { mutableStateOf("[]") }
    // Holds the encoded in-flight batch; null means nothing is pending, and a non-null incomplete
    // batch locks the draft inputs.
    var batchJson by rememberSaveable(baby.id) { mutableStateOf<String?>(null) }
    // With no persistence there is nothing to restore, so the screen starts ready; otherwise
    // saving stays disabled until the restore effect succeeds.
    var durableReady by remember(persistence?.scope) { mutableStateOf(persistence == null) }
    // Holds the id of the first item of the last completed batch, so the same completed batch does
    // not clear the drafts a second time.
    var completedReceipt by rememberSaveable(baby.id) { mutableStateOf<String?>(null) }
    // The "重试恢复" banner increments this counter, which restarts the restore effect below.
    var restoreAttempt by remember(persistence?.scope) { mutableIntStateOf(0) }
    var durableError by remember(persistence?.scope) { mutableStateOf<String?>(null) }
    // Restores from the store. A complete stored batch clears the drafts (once per receipt) and
    // leaves nothing pending. An incomplete one becomes the pending batch, and an empty store
    // gives null. If the read fails, durableReady stays false, which keeps save disabled and shows
    // the retry banner.
    LaunchedEffect(persistence?.scope, restoreAttempt) {
        val durable = persistence ?: return@LaunchedEffect
        durableReady = false
        try {
            val stored = durable.store.read(durable.scope)
            if (!isCurrent()) return@LaunchedEffect
            if (stored?.complete == true) {
                // The receipt is the id of the completed batch's first item.
                val receipt = stored.items.first().id
                // Drafts are wiped only for a completion not seen before, so anything typed after
                // an earlier completion survives when this effect runs again.
                if (completedReceipt != receipt) {
                    birthWeight = ""; birthHeight = ""; birthHead = ""
                    recentWeight = ""; recentHeight = ""; recentHead = ""; selectionJson = "[]"
                }
                completedReceipt = receipt
                batchJson = null
            } else {
                batchJson = stored?.encode()
            }
            durableError = null
            durableReady = true
        } catch (_: Exception) {
            if (isCurrent()) {
                durableError = "之前的补充资料暂时无法恢复。请保留本机数据并重试，避免重复添加。"
            }
        }
    }
    // Result of onCheckBirth: true or false when known, null while unknown or after a failed
    // check.
    var checkedBirth by remember(baby.id) { mutableStateOf<Boolean?>(null) }
    var checkingBirth by remember(baby.id) { mutableStateOf(false) }
    var birthCheckAttempt by remember(baby.id) { mutableIntStateOf(0) }
    // The result drives the UI: null shows the checking banner, false shows the birth measurement
    // fields, and true hides them.
    val birthPresent = BabyBaseline.birthPresence(
        progress.hasBirthMeasurement,
        historyComplete,
        checkedBirth,
    )
    // A remote check runs only when history is incomplete and no birth measurement was found
    // locally. The default onCheckBirth returns null, which keeps the state unknown, and bumping
    // birthCheckAttempt reruns the check.
    LaunchedEffect(baby.id, historyComplete, progress.hasBirthMeasurement, birthCheckAttempt) {
        if (historyComplete || progress.hasBirthMeasurement) return@LaunchedEffect
        checkingBirth = true
        try {
            val found = onCheckBirth(parseCloudBirthDate(baby.birthDate))
            if (isCurrent()) checkedBirth = found
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed check goes back to unknown, which keeps the "重新核对" action available.
            if (isCurrent()) checkedBirth = null
        } finally {
            checkingBirth = false
        }
    }
    var saving by remember(baby.id) { mutableStateOf(false) }
    var message by rememberSaveable(baby.id) { mutableStateOf<String?>(null) }
    // requireNotNull throws on a row missing any field; toggle always writes all four fields.
    val selected = remember(selectionJson) {
        Json.parseToJsonElement(selectionJson).jsonArray.map {
            val row = it.jsonObject
            BaselineCandidate(
                requireNotNull(row.text("key")),
                requireNotNull(row.text("type")),
                requireNotNull(row.text("title")),
                requireNotNull(row.obj("data")),
            )
        }
    }
    // An encoded batch restored from the store, or written by startSave, is decoded here; null
    // means no pending batch.
    val pending = remember(batchJson) { batchJson?.let(BaselineBatch::decode) }
    // Toggles by key: an existing key is removed, otherwise the candidate is appended. The new
    // list is re-encoded so it survives through the saveable string.
    fun toggle(candidate: BaselineCandidate) {
        val current = selected
        val next = if (current.any { it.key == candidate.key }) {
            current.filterNot { it.key == candidate.key }
        } else {
            current + candidate
        }
        selectionJson = buildJsonArray {
            next.forEach {
                add(
                    buildJsonObject {
                        put("key", it.key)
                        put("type", it.type)
                        put("title", it.title)
                        put("data", it.data)
                    },
                )
            }
        }.toString()
    }
    // skipExistingItemId confirms skipping a milestone that the batch flagged as already recorded.
    fun startSave(skipExistingItemId: String? = null) {
        // Ignored while the user lacks write access, while a restore is unfinished, while a save
        // is running, or when the screen is stale.
        if (!canWrite || !durableReady || saving || !isCurrent()) return
        // An unfinished pending batch wins over the form, so a retry resends the same batch
        // instead of building a new one from the drafts. Only when nothing is pending (or the
        // pending batch is complete) is a fresh batch built. An unknown birthPresent (null) is
        // passed as true, the same as present.
        val batch = try {
            pending?.takeIf { !it.complete }
                ?: BabyBaseline.batch(
                    baby,
                    BaselineMeasurementDraft(birthWeight, birthHeight, birthHead),
                    BaselineMeasurementDraft(recentWeight, recentHeight, recentHead),
                    LocalDate.parse(recentDate),
                    selected,
                    birthPresent != false,
                    existingEvents = events,
                )
        } catch (e: Exception) {
            // Any error from date parsing or batch building is shown; its own message is preferred
            // over the generic prompt.
            message = e.message ?: "请核对日期和测量值"
            return
        }
        // A skip is honoured only for an id that is both listed in duplicateReview and still
        // remaining as a milestone; anything else returns without doing anything.
        if (skipExistingItemId != null) {
            if (!batch.duplicateReview.contains(skipExistingItemId)) return
            if (batch.remaining.none { it.id == skipExistingItemId && it.draft.type == "milestone" }) return
        }
        // The batch is stored before any item is sent; if this write fails, nothing is submitted
        // and the drafts stay editable.
        persistence?.let {
            try {
                it.store.write(it.scope, batch)
            } catch (_: Exception) {
                durableError = "补充资料未能保存在本机，尚未提交。请保留填写内容并重试。"
                return
            }
        }
        // Setting batchJson makes the batch pending, which sets draftLocked and disables the
        // inputs for the duration of the submission.
        batchJson = batch.encode(); saving = true; message = null; durableError = null
        // Items are submitted in order, one at a time. isCurrent is checked before and after each
        // onSave, so no result lands on a screen that has moved on.
        scope.launch {
            var current = batch
            try {
                for (item in current.remaining) {
                    if (!isCurrent()) return@launch
                    val saved = onSave(item)
                    val failure = if (!saved) onSaveFailure() else null
                    if (!isCurrent()) return@launch
                    if (saved) {
                        // After each accepted item, the batch is recorded, stored and re-encoded,
                        // so an interruption later resumes with only the remaining items. The last
                        // argument is true only for the item the user confirmed to skip.
                        current = current.recordCreationResult(item.id, true, null, item.id == skipExistingItemId)
                        persistence?.store?.write(persistence.scope, current)
                        batchJson = current.encode()
                        continue
                    }
                    // Any failure other than a duplicate milestone on a still-remaining item stops
                    // the loop. The item stays in the batch, ready for "重试余下项目".
                    if (item.draft.type != "milestone" ||
                        failure != CloudFailure.DUPLICATE_MILESTONE ||
                        current.remaining.none { it.id == item.id }
                    ) {
                        message = "部分项目尚未交给同步。已接受的项目不会重复添加，可重试余下项目。"
                        return@launch
                    }
                    // A duplicate milestone is recorded with its failure. Unless the user already
                    // confirmed skipping this item, the loop stops here so the user can review it.
                    current = current.recordCreationResult(item.id, false, failure, item.id == skipExistingItemId)
                    persistence?.store?.write(persistence.scope, current)
                    batchJson = current.encode()
                    if (item.id != skipExistingItemId) {
                        message = "这项里程碑已有记录，可核对后明确跳过；已提交的项目会保留。"
                        return@launch
                    }
                }
                // Finishes only when the batch reports complete. For example, 3 accepted and 1
                // skipped give "3项已交给同步，1项因已有记录经确认跳过；…". It then clears the drafts, remembers the
                // receipt, drops the pending batch and refreshes.
                if (current.complete && isCurrent()) {
                    message = "${current.accepted.size}项已交给同步" +
                        (if (current.skippedExisting.isNotEmpty()) "，${current.skippedExisting.size}项因已有记录经确认跳过" else "") +
                        "；可在同步状态中核对是否已保存。"
                    birthWeight = ""; birthHeight = ""; birthHead = ""
                    recentWeight = ""; recentHeight = ""; recentHead = ""; selectionJson = "[]"
                    completedReceipt = current.items.first().id
                    batchJson = null
                    onRefresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (isCurrent()) {
                    message = "尚未确认全部提交，请重试余下项目；已接受的项目不会重复添加。"
                }
            } finally {
                saving = false
            }
        }
    }
    // While an unfinished batch is pending, inputs are disabled but the save buttons stay enabled;
    // the main button then reads "重试提交" and resends the same batch.
    val draftLocked = pending?.complete == false
    val editable = canWrite && durableReady && !saving && !draftLocked
    SubpageScaffold("补充宝宝资料", onBack, scrollable = false) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(BabyLogSpacing.page)
                .testTag("baseline-completion"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("不确定的资料可以先跳过，之后再补。", style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
            BabyLogCard {
                SectionHeader("基础资料", subtitle = "可补充${progress.remainingSections.size}项资料")
                if (!historyComplete) {
                    Text("历史记录尚未全部载入，已有的资料可能暂未显示。", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (!canWrite) StatusBanner("当前仅可查看资料；保存需要有记录权限并完成访问验证。")
            // Shown only while a restore is in progress; once an error appears, the error banner
            // takes its place.
            if (!durableReady && durableError == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            durableError?.let { StatusBanner(it, tone = BannerTone.ERROR, actionLabel = "重试恢复") { restoreAttempt++ } }
            message?.let { StatusBanner(it, tone = BannerTone.INFO) }
            if (saving) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The pending card offers one skip button per duplicateReview id, each calling
            // startSave with that id, plus a plain retry.
            if (pending != null) {
                BabyLogCard {
                    Text("还有${pending.remaining.size}项尚未提交。", style = MaterialTheme.typography.bodySmall)
                    pending.duplicateReview.forEach { itemId ->
                        TextButton(onClick = { startSave(itemId) }, enabled = canWrite && durableReady && !saving) {
                            Text("跳过已有记录")
                        }
                    }
                    Button(onClick = { startSave() }, enabled = canWrite && durableReady && !saving) {
                        Text("重试余下项目")
                    }
                }
            }
            // An unknown birth status hides the birth fields; the action reruns the check and is
            // disabled while a check is running.
            if (birthPresent == null) {
                StatusBanner(
                    if (checkingBirth) "正在核对出生当天是否已有测量记录…" else "出生当天的测量尚未核对完成，可先补其他资料。",
                    actionLabel = "重新核对",
                    onAction = { birthCheckAttempt++ },
                    actionEnabled = !checkingBirth,
                )
            }
            if (birthPresent == false) {
                BabyLogCard {
                    Text("出生测量", style = MaterialTheme.typography.titleSmall)
                    BaselineNumberField(birthWeight, { birthWeight = it }, "出生体重", editable, "baseline-birth-weight")
                    BaselineNumberField(birthHeight, { birthHeight = it }, "出生身长", editable, "baseline-birth-height")
                    BaselineNumberField(birthHead, { birthHead = it }, "出生头围", editable, "baseline-birth-head")
                }
            }
            BabyLogCard {
                Text("最近测量", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    recentDate,
                    { recentDate = it },
                    Modifier.fillMaxWidth().testTag("baseline-recent-date"),
                    enabled = editable,
                    label = { Text("测量日期") },
                    singleLine = true,
                )
                BaselineNumberField(recentWeight, { recentWeight = it }, "最近体重", editable, "baseline-recent-weight")
                BaselineNumberField(recentHeight, { recentHeight = it }, "最近身长", editable, "baseline-recent-height")
                BaselineNumberField(recentHead, { recentHead = it }, "最近头围", editable, "baseline-recent-head")
            }
            // Candidates are recomputed on each composition from the baby, the events and the
            // current query.
            val vaccineCandidates = BabyBaseline.vaccineCandidates(baby, events, vaccineQuery)
            BaselineCandidateSection(
                "vaccine",
                "已接种疫苗",
                "只选择确实接种过的项目；具体日期未记录时不要求回忆或编造。",
                vaccineQuery,
                { vaccineQuery = it },
                vaccineCandidates,
                selected.filter { it.type == "vaccine" },
                editable,
                ::toggle,
            ) {
                // A failure to build a custom entry shows its message; on success the entry is
                // selected and the query cleared.
                runCatching { BabyBaseline.custom("vaccine", vaccineQuery) }
                    .onSuccess { toggle(it); vaccineQuery = "" }
                    .onFailure { message = it.message }
            }
            // The milestone section appears from 3 months of age, or earlier if a milestone is
            // already selected, so that selection can still be seen and removed.
            if (progress.ageMonths >= 3 || selected.any { it.type == "milestone" }) {
                val milestoneCandidates = BabyBaseline.milestoneCandidates(baby, events, milestoneQuery)
                BaselineCandidateSection(
                    "milestone",
                    "已发生的里程碑",
                    "只用于回顾。当前阶段不是必达清单，不确定可以跳过。",
                    milestoneQuery,
                    { milestoneQuery = it },
                    milestoneCandidates,
                    selected.filter { it.type == "milestone" },
                    editable,
                    ::toggle,
                ) {
                    runCatching { BabyBaseline.custom("milestone", milestoneQuery) }
                        .onSuccess { toggle(it); milestoneQuery = "" }
                        .onFailure { message = it.message }
                }
            }
            Text(
                "补记的疫苗和里程碑保存为“日期未记录”，可在记录簿查看和编辑，不显示在当天时间轴。后续知道日期时再补充。",
                style = MaterialTheme.typography.bodySmall,
            )
            Text("疫苗候选仅帮助整理既往进度，不作补种建议；具体产品与接种安排以接种门诊为准。", style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = { startSave() },
                Modifier.fillMaxWidth().testTag("baseline-save"),
                enabled = canWrite && durableReady && !saving,
            ) { Text(if (draftLocked) "重试提交" else "保存") }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Keeps the raw text with a decimal keyboard; parsing and validation happen only when startSave
 * builds the batch.
 */
@Composable
internal fun BaselineNumberField(value: String, onValueChange: (String) -> Unit, title: String, enabled: Boolean, tag: String) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth().testTag(tag),
        label = { Text(title) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        enabled = enabled,
        singleLine = true,
    )
}

/**
 * Renders a search field, a chip per candidate and a manual-add button for one candidate type; the
 * `type` value becomes part of the test tags.
 */
@Composable
private fun BaselineCandidateSection(
    type: String,
    title: String,
    detail: String,
    query: String,
    onQuery: (String) -> Unit,
    candidates: List<BaselineCandidate>,
    selected: List<BaselineCandidate>,
    enabled: Boolean,
    onToggle: (BaselineCandidate) -> Unit,
    onCustom: () -> Unit,
) {
    BabyLogCard {
        SectionHeader(title, subtitle = detail)
        OutlinedTextField(
            query,
            onQuery,
            Modifier.fillMaxWidth().testTag("baseline-$type-search"),
            label = { Text("搜索") },
            enabled = enabled,
            singleLine = true,
        )
        (selected + candidates).distinctBy { it.key }.forEach { candidate ->
            FilterChip(
                selected = selected.any { it.key == candidate.key },
                onClick = { onToggle(candidate) },
                label = { Text(candidate.title) },
                enabled = enabled,
                modifier = Modifier.testTag("baseline-candidate-${candidate.key}"),
            )
        }
        // Manual add needs a non-blank query, since onCustom builds the entry from that text.
        TextButton(onClick = onCustom, enabled = enabled && query.isNotBlank(), modifier = Modifier.testTag("baseline-$type-add-custom")) {
            Text("手动添加")
        }
    }
}
