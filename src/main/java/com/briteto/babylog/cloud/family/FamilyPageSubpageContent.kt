/*
 * Renders the family screen for one baby from the current family snapshot, inside a
 * pull-to-refresh scrolling column. Every mutation (role change, relationship edit, invite create
 * or revoke) and every reload goes through familyPageAction, which receives the same busy, error,
 * snapshot and onChanged state each time. Sections appear according to the caller's role in the
 * snapshot. Member removal and leaving only set the confirmation or confirmLeave state here and
 * trigger no repository call.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.SecondaryActionButton
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SettingsNavigationRow
import com.briteto.babylog.ui.StatusBanner

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.FamilyPageSubpageContent(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    snapshotState: MutableState<FamilySnapshot?>,
    repository: FamilyRepository,
    baby: CloudBaby,
    onChanged: () -> Unit,
    confirmation: MutableState<FamilyMember?>,
    relationship: MutableState<String>,
    onActivity: (() -> Unit)?,
    confirmLeave: MutableState<Boolean>,
) {
    // The refresh lambda is rebuilt when any key changes, so pull-to-refresh never calls
    // familyPageAction with an old scope, baby or repository; the empty block means only
    // familyPageAction's own handling around the block runs.
    val refresh = remember(busy, error, scope, snapshotState, repository, baby, onChanged) {
        { scope.familyPageAction(busy, error, repository, baby, onChanged, snapshotState) { } }
    }
    // The refresh indicator follows busy.value, so it stays shown for any action in progress, not
    // only pull-to-refresh.
    RefreshableBox(refreshing = busy.value, onRefresh = refresh, modifier = Modifier.fillMaxSize()) { Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BabyLogSpacing.page), verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg)) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { StatusBanner(message = it, tone = BannerTone.ERROR) }
        // While the snapshot is null, only the reload button below is shown; the let block returns
        // Unit, so the elvis branch runs only for a null snapshot.
        snapshotState.value?.let { snapshot ->
            FamilyIdentity(snapshot)
            // A role change is run right away, while the second callback only stores the member in
            // confirmation for a confirmation step handled elsewhere.
            FamilyMembers(snapshot, baby, busy.value, { member, role ->
                scope.familyPageAction(busy, error, repository, baby, onChanged, snapshotState) {
                    repository.changeRole(baby, member, role)
                }
            }) { member ->
                confirmation.value = member
            }
            // Relationship editing is offered only to non-owners whose role is known; owners and
            // UNKNOWN roles never see it.
            if (snapshot.role != FamilyRole.OWNER && snapshot.role != FamilyRole.UNKNOWN) {
                OwnRelationship(relationship.value, { relationship.value = it }, busy.value) {
                    // The caller's own membership entry is the one matching the acting user.
                    val member = snapshot.members.firstOrNull { it.userId == snapshot.actorId } ?: return@OwnRelationship
                    scope.familyPageAction(busy, error, repository, baby, onChanged, snapshotState) {
                        // relationship.value is read when the action runs, so the latest edited
                        // text is sent.
                        repository.updateRelationship(baby, member, relationship.value)
                    }
                }
            }
            // Invite creation and revocation are shown only to roles whose canManageFamily is
            // true.
            if (snapshot.role.canManageFamily) {
                FamilyInvites(snapshot, busy.value, { role ->
                    scope.familyPageAction(busy, error, repository, baby, onChanged, snapshotState) {
                        repository.createInvite(baby, role)
                    }
                }) { invite ->
                    scope.familyPageAction(busy, error, repository, baby, onChanged, snapshotState) {
                        // Revocation goes through the revokeFamilyInvite helper rather than a
                        // direct repository call.
                        revokeFamilyInvite(repository, baby, invite)
                    }
                }
            }
            // The activity row needs both manage rights and a non-null onActivity callback.
            if (snapshot.role.canManageFamily && onActivity != null) {
                SettingsGroup { SettingsNavigationRow("查看家庭动态", null, onActivity, enabled = !busy.value) }
            }
            // Leaving is limited to the same non-owner, known-role case as relationship editing.
            if (snapshot.role != FamilyRole.OWNER && snapshot.role != FamilyRole.UNKNOWN) SettingsGroup { SettingsNavigationRow("离开宝宝", null, { confirmLeave.value = true }, enabled = !busy.value) }
        } ?: SecondaryActionButton("重新加载", {
            scope.familyPageAction(busy, error, repository, baby, onChanged, snapshotState) { }
        }, enabled = !busy.value)
    } }
}
