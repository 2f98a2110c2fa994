/*
 * Carries out a confirmed rights request, but first checks that the current account and baby
 * selection still match the ones captured in the pending confirmation. It then calls one of the
 * three supplied suspend callbacks, chosen by the confirmation kind. It writes a notice, and for
 * account deletion the returned ticket, into the shared Compose state. Exceptions from the
 * callbacks are not caught here.
 */
package com.briteto.babylog.cloud.rights

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun confirmRightsAction(
    pending: PendingRightsConfirmation,
    onDeleteBaby: suspend (String, Int) -> BabyDeletionReceipt,
    onDeleteAccount: suspend (Int) -> AccountDeletionReceipt,
    onClearCache: suspend () -> Unit,
    selection: State<Pair<CloudIdentity, String?>>,
    notice: MutableState<String?>,
    receipt: MutableState<AccountDeletionTicket?>
) {
    // Refuse to act if the selected account or baby changed after the confirmation was requested.
    if (selection.value != pending.identity to pending.babyId) {
        // Thrown before any callback runs, so a changed scope deletes and clears nothing.
        throw RightsException(RightsFailure.SCOPE_CHANGED)
    }
    when (pending.kind) {
        RightsConfirmation.DELETE_BABY -> {
            // A baby deletion without a baby id fails here with IllegalArgumentException instead
            // of calling the callback.
            val result = onDeleteBaby(requireNotNull(pending.babyId), pending.count)
            notice.value =
                if (result.cleanupComplete) "宝宝云端档案已删除。"
                else "宝宝云端档案已删除，本机清理尚未完成，请重新打开应用后核对。"
        }

        RightsConfirmation.DELETE_ACCOUNT -> {
            val result = onDeleteAccount(pending.count)
            receipt.value = result.ticket
            notice.value =
                buildString {
                    append("注销申请已受理，服务端正在处理。通常 24 小时内完成，最多 7 天。")
                    // Both warnings are independent, so the notice can carry none, one or both of
                    // them after the fixed acceptance text.
                    if (!result.cleanupComplete) append("本机清理尚未完成，请退出登录后重新打开应用。")
                    if (!result.ticketSaved) append("本机回执未能保存，请保留申请时间并联系客服查询。")
                }
        }

        RightsConfirmation.CLEAR_CACHE -> {
            onClearCache()
            notice.value = "本机云端缓存已清理，云端记录保留。"
        }
    }
}
