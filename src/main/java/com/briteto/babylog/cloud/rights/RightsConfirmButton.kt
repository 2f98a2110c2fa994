/*
 * Renders the confirm button of a pending rights dialog. A click first clears the confirmation
 * state, which closes the dialog. It then runs confirmRightsAction through runAction, which gets
 * accessors for the busy, error and notice states. The label follows the confirmation kind.
 */
package com.briteto.babylog.cloud.rights

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RightsConfirmButton(
    canConfirm: Boolean,
    deleting: Boolean,
    pending: PendingRightsConfirmation,
    scope: CoroutineScope,
    selection: State<Pair<CloudIdentity, String?>>,
    onDeleteBaby: suspend (String, Int) -> BabyDeletionReceipt,
    onDeleteAccount: suspend (Int) -> AccountDeletionReceipt,
    receipt: MutableState<AccountDeletionTicket?>,
    onClearCache: suspend () -> Unit,
    discardConfirmed: MutableState<Boolean>,
    confirmation: MutableState<PendingRightsConfirmation?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Enabled only if canConfirm holds and, while deleting, the count is zero or discardConfirmed
    // is set. For example, deleting with count 3 stays disabled until discardConfirmed becomes
    // true.
    TextButton(
        onClick = {
            confirmation.value = null
            runAction(scope, { busy.value }, { busy.value = it }, { error.value = it }, { notice.value = it }) {
                // The captured pending request and the live selection are passed separately so the
                // action can refuse if the selection changed.
                confirmRightsAction(
                    pending,
                    onDeleteBaby,
                    onDeleteAccount,
                    onClearCache,
                    selection,
                    notice,
                    receipt
                )
            }
        },
        enabled = canConfirm && (!deleting || pending.count == 0 || discardConfirmed.value)
    ) { Text(if (pending.kind == RightsConfirmation.CLEAR_CACHE) "清理缓存" else if (pending.kind == RightsConfirmation.DELETE_ACCOUNT) "提交注销申请" else "删除宝宝") }
}
