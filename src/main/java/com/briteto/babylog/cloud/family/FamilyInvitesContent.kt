/*
 * Shows the invite section of the family screen inside a padded column. If the snapshot has an
 * invite, it shows the code, its role, a copy button and a revoke button. If not, and inviting is
 * allowed, it shows joining instructions. Below that come either two create-invite buttons or a
 * quota note. The caller owns the inviteCopied and inviteAvailable states, and the copy action
 * updates both. Every action is disabled while busy.
 */
package com.briteto.babylog.cloud.family

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogColors
import com.briteto.babylog.ui.SecondaryActionButton
import java.time.Clock

@Composable
internal fun ColumnScope.FamilyInvitesContent(
    snapshot: FamilySnapshot,
    colors: BabyLogColors,
    busy: Boolean,
    inviteAvailable: MutableState<Boolean>,
    inviteCopied: MutableState<Boolean>,
    now: Clock,
    clipboardWriter: (Context, String, String) -> Boolean,
    context: Context,
    onRevoke: (FamilyInvite) -> Unit,
    onCreateInvite: (FamilyRole) -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val invite = snapshot.invite
        if (invite != null) {
            // "tnum" asks the font for tabular, fixed-width digits, so the characters of the code
            // line up evenly.
            Text("邀请码：${invite.code}", style = MaterialTheme.typography.headlineSmall.merge(TextStyle(fontFeatureSettings = "tnum")))
            Text("角色：${invite.role.label}；1 小时内有效。加入时需核对宝宝姓名。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
            val copiedInvite = inviteCopied.value
            SecondaryActionButton(
                if (copiedInvite) "已复制邀请码" else "复制邀请码",
                onClick = remember(inviteCopied, invite, now, clipboardWriter, context, inviteAvailable) {
                    {
                        // The stored flag is the Boolean result of copyValidFamilyInvite. The
                        // clipboard write is handed to it as a lambda that receives a string and
                        // stores it under the label 邀请码.
                        inviteCopied.value = copyValidFamilyInvite(invite, now) {
                            clipboardWriter(context, "邀请码", it)
                        }
                        // After each copy attempt, availability is checked again against the
                        // clock's current instant. An invite that has expired therefore disables
                        // this button, whose enabled state reads inviteAvailable.
                        inviteAvailable.value = invite.isValidAt(now.instant())
                    }
                },
                modifier = Modifier.testTag("family-copy-invite"),
                enabled = !busy && inviteAvailable.value
            )
            // Revoke is gated only by busy, not by availability, so an expired invite can still be
            // revoked.
            SecondaryActionButton("撤销邀请码", onClick = { onRevoke(invite) }, enabled = !busy)
        } else if (snapshot.canInvite) {
            Text("对方在宝记里选择\"添加宝宝 → 使用邀请码\"，输入邀请码和宝宝姓名即可加入。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        }
        if (snapshot.canInvite) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each button takes weight 1f, so the two buttons share the row width equally.
                SecondaryActionButton("邀请照护者", onClick = { onCreateInvite(FamilyRole.CAREGIVER) }, modifier = Modifier.weight(1f), enabled = !busy)
                SecondaryActionButton("邀请只读成员", onClick = { onCreateInvite(FamilyRole.VIEWER) }, modifier = Modifier.weight(1f), enabled = !busy)
            }
        } else {
            // This note appears whenever inviting is not allowed, even below the controls of an
            // existing invite.
            Text("本版本提供 1 位协作者的免费新增额度，已有成员仍可管理。", color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        }
    }
}
