/*
 * Renders the data and privacy panel. From it the user can export the selected baby as structured
 * JSON, clear this account's local cloud cache, delete the cloud baby, request account deletion
 * and view the saved deletion receipt. Every slow action goes through runAction, which holds one
 * shared busy flag so only one action runs at a time and writes its outcome to the shared error
 * and message states. Each async step snapshots the identity and baby id and later compares them
 * with currentSelection; if the selection moved, it throws SCOPE_CHANGED or drops its success
 * text. Destructive actions run in two phases: requestConfirmation first loads the unsynced count,
 * then the dialog's confirm button runs the chosen callback.
 */
package com.briteto.babylog.cloud.rights

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudBaby
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun RightsPanel(
    repository: RightsRepository,
    identity: CloudIdentity,
    baby: CloudBaby?,
    role: String,
    pendingCount: suspend () -> Int,
    onDeleteBaby: suspend (String, Int) -> BabyDeletionReceipt,
    onDeleteAccount: suspend (Int) -> AccountDeletionReceipt,
    onClearCache: suspend () -> Unit,
    onPrivacy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Always holds the latest identity and baby id. Coroutines and the picker callback started
    // under an older composition use it to compare the selection they began with against the
    // current one.
    val currentSelection = rememberUpdatedState(identity to baby?.id)
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only by requestConfirmation. A non-null value shows the dialog and keeps the kind, the
    // unsynced count and the selection captured when the dialog was opened.
    var confirmation by remember { mutableStateOf<PendingRightsConfirmation?>(null) }
    // Discard checkbox state. It is reset to false whenever a dialog opens or is confirmed, so an
    // old tick never carries over to the next dialog.
    var discardConfirmed by remember { mutableStateOf(false) }
    // Non-null from the export tap until the save-location picker returns. It carries the identity
    // and baby id the export was requested for.
    var pendingExport by remember { mutableStateOf<PendingStructuredExport?>(null) }
    // Held so the cancel button can stop a running export; that button is shown only while this is
    // non-null.
    var exportJob by remember { mutableStateOf<Job?>(null) }
    // Keyed on repository and identity, so switching account starts from a fresh ticket state.
    var deletionTicket by remember(repository, identity) { mutableStateOf<AccountDeletionTicket?>(null) }
    LaunchedEffect(repository, identity) {
        // Cleared first so the previous account's receipt is not shown while the saved one loads.
        deletionTicket = null
        try {
            deletionTicket = repository.savedDeletionTicket(identity)
        } catch (cause: CancellationException) {
            // Rethrown so that the effect being cancelled by a key change is not reported as an
            // error.
            throw cause
        } catch (cause: Exception) {
            error = rightsMessage(cause)
        }
    }
    // True only while the picker is open, not while the export coroutine runs; that later period
    // is covered by busy.
    val exporting = pendingExport != null
    // 有操作进行中或正在选择保存位置时，禁用其他操作。
    val actionsEnabled = !busy && !exporting
    // Export needs a selected baby and one of the three listed roles. Any other role disables the
    // button and shows the hint below.
    val canExport = baby != null && role in setOf("owner", "admin", "member")
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { destination ->
        val exportRequest = pendingExport
        // Read and cleared before anything else, so the export button is re-enabled whichever
        // branch follows.
        pendingExport = null
        // A null destination means the picker was dismissed without choosing a file.
        if (destination == null) {
            message = "已取消选择保存位置。"
            return@rememberLauncherForActivityResult
        }
        error = null
        message = null
        // If the request is missing, or the account or baby changed while the picker was open, no
        // records are exported. The chosen document is instead handed to prepareExportFile
        // together with the message and error setters.
        if (exportRequest == null || currentSelection.value != (exportRequest.identity to exportRequest.babyId)) {
            // UNDISPATCHED runs the coroutine body at once on the calling thread until its first
            // suspension.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                prepareExportFile(context, destination, { message = it }, { error = it })
            }
            return@rememberLauncherForActivityResult
        }
        busy = true
        exportJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // The repository receives the identity and baby id captured at request time, not
                // the current ones. It also gets a staging directory for that identity and the
                // picked document as output.
                val result = repository.exportStructured(
                    babyId = exportRequest.babyId,
                    stagingDirectory = RightsExportStorage.directory(context, exportRequest.identity),
                    destination = SafExportDestination(context, destination),
                    expectedIdentity = exportRequest.identity,
                )
                // Success text is shown only if the exported selection is still the selected one;
                // errors are shown regardless.
                if (currentSelection.value == (exportRequest.identity to exportRequest.babyId)) {
                    message = "已保存 ${result.eventCount} 条记录。"
                }
            } catch (cause: CancellationException) {
                // Cancellation, including from the cancel button, leaves no message. The finally
                // block still clears busy and the job.
                throw cause
            } catch (cause: Exception) {
                error = rightsMessage(cause)
            } finally {
                busy = false
                exportJob = null
            }
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("数据与隐私", style = MaterialTheme.typography.titleLarge)
        Text("可在记录列表查看和更正资料。资料修改权限由家庭角色决定；本机缓存与云端数据分别管理。")
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        message?.let { Text(it) }
        Text("导出当前宝宝", style = MaterialTheme.typography.titleMedium)
        Text("当前宝宝档案与全部未删除记录，包含本版本不支持编辑的记录类型及原始字段。仅包含已同步到云端的数据；导出期间云端资料或记录发生变化时会停止，请重试。")
        Text("不含照片或头像文件、AI 报告、已删除记录、修改历史、日常补剂计划、待接种计划、未记录日期、家庭成员与活动记录；不包含其他宝宝或整个账号。旧照片及报告可在原 iOS 入口处理，或联系客服申请。")
        Text("最多导出 50,000 条记录、256 MiB；超过上限会停止，请联系客服申请。导出含宝宝个人信息，请自行保管保存的文件。")
        if (!canExport) Text(if (baby == null) "请先选择宝宝。" else "仅所有者和管理员可以导出这个宝宝的记录。")
        OutlinedButton(
            enabled = actionsEnabled && canExport,
            onClick = {
                val selectedBaby = baby ?: return@OutlinedButton
                pendingExport = PendingStructuredExport(identity, selectedBaby.id)
                error = null
                message = null
                try {
                    // The suggested file name includes the current local date. The picker's result
                    // arrives in the launcher callback above.
                    launcher.launch("BabyLog-records-${LocalDate.now()}.json")
                } catch (cause: Exception) {
                    // If the picker cannot be started, clearing the request re-enables the
                    // actions.
                    pendingExport = null
                    error = "无法打开保存位置选择器，请稍后重试。"
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (exporting) "正在选择保存位置…" else "选择位置并导出 JSON") }
        if (exportJob != null) {
            TextButton(
                onClick = { exportJob?.cancel() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("取消导出") }
        }

        HorizontalDivider()
        Text("仅清理本机缓存", style = MaterialTheme.typography.titleMedium)
        Text("清理此账号在本机已下载的云端档案与记录。保留云端数据、独立本机记录、计时、提醒与登录状态。尚未同步的操作需先处理。")
        // The three action buttons share requestConfirmation and differ only in kind. Nothing is
        // cleared or deleted until the dialog is confirmed.
        OutlinedButton(
            enabled = actionsEnabled,
            onClick = {
                requestConfirmation(
                    pendingCount = pendingCount,
                    currentSelection = currentSelection,
                    selectDiscard = { discardConfirmed = it },
                    setConfirmation = { confirmation = it },
                    scope = scope,
                    isBusy = { busy },
                    setBusy = { busy = it },
                    setError = { error = it },
                    setMessage = { message = it },
                    kind = RightsConfirmation.CLEAR_CACHE,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("清理缓存") }

        HorizontalDivider()
        Text("删除云端宝宝档案", style = MaterialTheme.typography.titleMedium)
        Text("所有者删除后，其他家庭成员也将失去该宝宝的数据访问；宝宝档案及关联云端数据无法在应用内恢复。可先导出需要保留的记录。")
        // Delete is offered only to the owner of a selected baby; other roles see the explanation
        // instead.
        if (baby != null && role == "owner") {
            OutlinedButton(
                enabled = actionsEnabled,
                onClick = {
                    requestConfirmation(
                        pendingCount = pendingCount,
                        currentSelection = currentSelection,
                        selectDiscard = { discardConfirmed = it },
                        setConfirmation = { confirmation = it },
                        scope = scope,
                        isBusy = { busy },
                        setBusy = { busy = it },
                        setError = { error = it },
                        setMessage = { message = it },
                        kind = RightsConfirmation.DELETE_BABY,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("删除宝宝") }
        } else {
            Text("仅宝宝所有者可以删除宝宝档案。")
        }

        HorizontalDivider()
        Text("注销整个账号", style = MaterialTheme.typography.titleMedium)
        Text("注销影响此账号登录的 iOS 与 Android：删除你拥有的宝宝和关联数据；你加入的其他家庭保留宝宝数据，并移除你的成员身份、处理保留记录中的身份信息。申请受理后退出登录，服务端异步处理，通常 24 小时内完成，最多 7 天。")
        OutlinedButton(
            enabled = actionsEnabled,
            onClick = {
                requestConfirmation(
                    pendingCount = pendingCount,
                    currentSelection = currentSelection,
                    selectDiscard = { discardConfirmed = it },
                    setConfirmation = { confirmation = it },
                    scope = scope,
                    isBusy = { busy },
                    setBusy = { busy = it },
                    setError = { error = it },
                    setMessage = { message = it },
                    kind = RightsConfirmation.DELETE_ACCOUNT,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("申请注销账号") }
        // Shown only when a saved or refreshed ticket exists for this identity.
        deletionTicket?.let { ticket ->
            Text(deletionTicketMessage(ticket))
            TextButton(
                enabled = actionsEnabled,
                onClick = {
                    runAction(scope, { busy }, { busy = it }, { error = it }, { message = it }) {
                        // The identity is captured at tap time. The refreshed ticket is kept only
                        // if the same identity is still selected when the call returns, so one
                        // account's status never lands on another account's panel.
                        val statusIdentity = identity
                        val updated = repository.refreshAccountDeletion(ticket.id, statusIdentity)
                        if (statusIdentity == currentSelection.value.first) deletionTicket = updated
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("刷新注销状态") }
        }

        HorizontalDivider()
        TextButton(
            onClick = onPrivacy,
            enabled = actionsEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("隐私政策") }
        Text("需要其他数据副本、旧照片或报告，或注销超过 7 天仍未完成，可联系 support@app-support.example。请勿在普通邮件中附宝宝记录或密码。")
        TextButton(
            onClick = {
                try {
                    // ACTION_SENDTO with a mailto URI targets email apps. If no activity can
                    // handle it, startActivity throws and the support address is shown in the
                    // error text instead.
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app-support.example")))
                } catch (cause: Exception) {
                    error = "本机没有可用的邮件应用，请使用 support@app-support.example 联系客服。"
                }
            },
            enabled = actionsEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("联系客服") }
    }

    confirmation?.let { pending ->
        val deleting = pending.kind != RightsConfirmation.CLEAR_CACHE
        // 清理缓存要求本机没有尚未同步的操作。
        val confirmEnabled = deleting || pending.count == 0
        // Worked cases for the confirm button: clearing the cache with 3 unsynced items keeps it
        // disabled, deleting the baby with 3 needs the checkbox ticked, and any kind with 0 is
        // enabled at once.
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = {
                Text(
                    when (pending.kind) {
                        RightsConfirmation.DELETE_BABY -> "确认删除当前宝宝？"
                        RightsConfirmation.DELETE_ACCOUNT -> "确认申请注销账号？"
                        RightsConfirmation.CLEAR_CACHE -> "确认清理本机缓存？"
                    },
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        when (pending.kind) {
                            RightsConfirmation.DELETE_BABY -> "将删除当前宝宝的云端档案及关联数据，所有家庭成员都将失去访问；无法在应用内撤销。"
                            RightsConfirmation.DELETE_ACCOUNT -> "将请求删除整个账号及你拥有的宝宝数据，影响 iOS 与 Android。受理后退出登录；收到申请不代表删除已经完成。"
                            RightsConfirmation.CLEAR_CACHE -> "只清理此账号在本机已下载的云端档案与记录。保留云端数据、独立本机记录、计时、提醒与登录状态。"
                        },
                    )
                    // The unsynced-items notes appear only when the count is positive. Deletions
                    // offer the discard checkbox, while cache clearing only asks the user to
                    // resolve the items first.
                    if (pending.count > 0) {
                        Text("此账号在本机共 ${pending.count} 项尚未同步的操作。")
                        if (deleting) {
                            Text(
                                if (pending.kind == RightsConfirmation.DELETE_BABY)
                                    "删除只会放弃当前宝宝的尚未同步更改，其他宝宝的更改保留。如需保留当前宝宝的更改，请取消并先同步。"
                                else
                                    "如需保留这些更改，请取消并先完成同步。继续注销会放弃此账号在本机的全部尚未同步更改。",
                            )
                            Row(verticalAlignment = Alignment.Top) {
                                Checkbox(discardConfirmed, { discardConfirmed = it })
                                Text(
                                    if (pending.kind == RightsConfirmation.DELETE_BABY)
                                        "我确认放弃当前宝宝的尚未同步更改并删除宝宝"
                                    else "我确认放弃此账号的全部尚未同步更改并申请注销",
                                    Modifier.padding(top = 12.dp),
                                )
                            }
                        } else {
                            Text("请先同步或在待处理列表中明确处理这些操作，再清理缓存。")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = confirmEnabled && (pending.count == 0 || discardConfirmed),
                    onClick = {
                        val requestedSelection = pending.identity to pending.babyId
                        confirmation = null
                        discardConfirmed = false
                        runAction(scope, { busy }, { busy = it }, { error = it }, { message = it }) {
                            // The selection is captured before the dialog closes and rechecked
                            // inside the coroutine. A switch between opening the dialog and
                            // confirming therefore aborts with SCOPE_CHANGED before anything is
                            // cleared or deleted.
                            if (currentSelection.value != requestedSelection) throw RightsException(
                                RightsFailure.SCOPE_CHANGED,
                            )
                            when (pending.kind) {
                                RightsConfirmation.CLEAR_CACHE -> {
                                    // The callbacks' receipts are not used here. The unsynced
                                    // count shown in the dialog is passed to both delete
                                    // callbacks.
                                    onClearCache()
                                    if (currentSelection.value == requestedSelection) message = "本机缓存已清理；云端数据保留。"
                                }
                                RightsConfirmation.DELETE_BABY -> {
                                    // A null baby id cannot identify anything to delete, so it is
                                    // treated as a changed selection.
                                    val babyId = pending.babyId ?: throw RightsException(RightsFailure.SCOPE_CHANGED)
                                    onDeleteBaby(babyId, pending.count)
                                    if (currentSelection.value == requestedSelection) message = "宝宝及关联数据已删除。"
                                }
                                RightsConfirmation.DELETE_ACCOUNT -> {
                                    onDeleteAccount(pending.count)
                                    // After an accepted account request the displayed receipt is
                                    // cleared, unless the selection has already moved.
                                    if (currentSelection.value == requestedSelection) deletionTicket = null
                                }
                            }
                        }
                    },
                ) { Text(if (deleting) "继续删除" else "继续清理") }
            },
            dismissButton = { TextButton({ confirmation = null }) { Text("取消") } },
        )
    }
}

/**
 * Opens a confirmation dialog under runAction. It snapshots the selection, suspends to read the
 * unsynced count, then rejects the result with SCOPE_CHANGED if the selection moved in the
 * meantime, so the dialog never shows a count for another account or baby. A negative count fails
 * require with IllegalArgumentException, which rightsMessage reports as the generic
 * unconfirmed-result text. The checkbox is cleared before the dialog state is set.
 */
private fun requestConfirmation(
    pendingCount: suspend () -> Int,
    currentSelection: State<Pair<CloudIdentity, String?>>,
    selectDiscard: (Boolean) -> Unit,
    setConfirmation: (PendingRightsConfirmation?) -> Unit,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setMessage: (String?) -> Unit,
    kind: RightsConfirmation,
) {
    runAction(scope, isBusy, setBusy, setError, setMessage) {
        val requestedSelection = currentSelection.value
        val count = pendingCount()
        if (currentSelection.value != requestedSelection) throw RightsException(RightsFailure.SCOPE_CHANGED)
        require(count >= 0)
        selectDiscard(false)
        setConfirmation(
            PendingRightsConfirmation(
                kind = kind,
                count = count,
                identity = requestedSelection.first,
                babyId = requestedSelection.second,
            ),
        )
    }
}

/**
 * Runs one panel action at a time. A call while busy returns without doing anything, and busy is
 * set synchronously before launching, so a second tap in the same frame is also dropped. Error and
 * message are cleared at the start; any non-cancellation exception becomes the text from
 * rightsMessage, and busy is always reset in finally. Cancellation, such as the scope ending when
 * the panel leaves composition, is rethrown without showing an error.
 */
internal fun runAction(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setMessage: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    if (isBusy()) return
    setBusy(true)
    setError(null)
    setMessage(null)
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            setError(rightsMessage(error))
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Maps the ticket status to the last confirmed state and prefixes it as this device's receipt. The
 * when has no else branch, so it must cover every status value and stops compiling if one is
 * added.
 */
fun deletionTicketMessage(ticket: AccountDeletionTicket): String {
    val status = when (ticket.status) {
        AccountDeletionStatus.REQUESTED -> "最近确认的状态：注销申请已受理，尚未完成。通常 24 小时内完成，最多 7 天。"
        AccountDeletionStatus.PROCESSING -> "最近确认的状态：注销正在处理，尚未确认完成。"
        AccountDeletionStatus.FAILED -> "最近确认的状态：注销处理未完成。请稍后查询，或联系客服协助。"
        AccountDeletionStatus.COMPLETED -> "服务端已确认账号删除完成。"
        AccountDeletionStatus.CANCELLED -> "服务端记录本次注销申请已取消。"
    }
    return "此设备上次提交的注销回执：$status"
}

/**
 * Picks user text from a RightsException failure first. Any other exception yields null there and
 * falls to the else branch, which checks AuthException reasons. Anything else, such as an
 * IOException or an unlisted failure, gets the generic text asking the user to check the network
 * and refresh. Both storage failures share one text, and INVALID_RESPONSE warns against repeating
 * a delete because the outcome is unknown.
 */
fun rightsMessage(error: Exception): String = when ((error as? RightsException)?.failure) {
    RightsFailure.AUTH_REQUIRED,
    RightsFailure.SCOPE_CHANGED,
    -> "登录或宝宝选择已变化，请重新进入后操作。"
    RightsFailure.FORBIDDEN -> "你的访问权限已变化，请刷新宝宝列表后核对。"
    RightsFailure.UNAVAILABLE -> "此环境暂未开放此操作，请稍后重试。"
    RightsFailure.CHANGED_DURING_EXPORT -> "导出期间云端资料或记录发生变化，本次文件已移除。请暂停修改后重新导出。"
    RightsFailure.CAPACITY -> "已超过单次导出上限，本次文件已移除。请联系客服申请数据副本。"
    RightsFailure.CLEANUP -> "操作未完成，创建的文件可能未能清理。请到所选保存位置删除本次文件，再重试。"
    RightsFailure.OUTPUT -> "文件未保存成功，请检查保存位置和可用空间后重试。"
    RightsFailure.STORAGE -> "本机存储暂时不可用，请保留现有数据并稍后重试。"
    RightsFailure.INVALID_RESPONSE -> "尚未确认结果，请刷新后核对；不要重复删除或注销。"
    else -> when ((error as? AuthException)?.reason) {
        AuthFailure.SIGN_IN_REQUIRED,
        AuthFailure.EXPIRED,
        AuthFailure.SESSION_CHANGED,
        -> "登录状态已变化，请重新登录后核对。"
        AuthFailure.STORAGE -> "本机存储暂时不可用，请保留现有数据并稍后重试。"
        AuthFailure.RATE_LIMITED -> "操作过于频繁，请稍后核对处理状态。"
        else -> "暂未确认结果。请检查网络，并刷新核对云端状态。"
    }
}
