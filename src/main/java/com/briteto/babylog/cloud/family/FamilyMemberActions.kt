/*
 * Shows three text buttons for one member: make caregiver, make read-only, and remove. Each role
 * button is disabled when the member already has that role. All three are disabled while busy, and
 * the changes themselves are left to the callbacks.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.FamilyMemberActions(
    member: FamilyMember,
    busy: Boolean,
    onSetRole: (FamilyMember, FamilyRole) -> Unit,
    onRemove: (FamilyMember) -> Unit
) {
    TextButton(onClick = { onSetRole(member, FamilyRole.CAREGIVER) }, enabled = !busy && member.role != FamilyRole.CAREGIVER) { Text("设为照护者") }
    TextButton(onClick = { onSetRole(member, FamilyRole.VIEWER) }, enabled = !busy && member.role != FamilyRole.VIEWER) { Text("设为只读") }
    TextButton(onClick = { onRemove(member) }, enabled = !busy) { Text("移除") }
}
