/*
 * Lists a family with the owner row first, then one row per snapshot member, and shows placeholder
 * text when there are no other members. Each member row marks the viewing user by comparing userId
 * with actorId. Role-change and removal controls appear only on rows the viewer's role may manage.
 * Those controls report through onRole and onRemove instead of changing state here.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.ui.BabyLogTheme

@Composable
fun ColumnScope.FamilyMembersContent(
    owner: String,
    state: FamilySnapshot,
    busy: Boolean,
    onRole: (FamilyMember, FamilyRole) -> Unit,
    onRemove: (FamilyMember) -> Unit,
) {
    MemberRow(owner, "所有者：$owner", true)
    if (state.members.isEmpty()) Text(
        "暂未添加其他家庭成员。",
        Modifier.padding(16.dp),
        color = BabyLogTheme.colors.secondaryText,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The third argument is true for every member except the last. For example, with three
    // members, indices 0 and 1 pass true and index 2 passes false.
    state.members.forEachIndexed { index, m ->
        MemberRow(
            m.label,
            "${m.label} · ${m.role.label}${if (m.userId == state.actorId) "（你）" else ""}",
            index < state.members.lastIndex,
        ) {
            // Actions only for other members whose role the current user may manage
            if (m.userId != state.actorId && state.role.canManage(m.role)) {
                FlowRow {
                    FamilyMemberActions(
                        m,
                        busy,
                        onRole,
                        onRemove,
                    )
                }
            }
        }
    }
}
