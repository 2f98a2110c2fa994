/*
 * Compose screens for a baby's family activity log and for the audit details of one record.
 * actorNames loads the baby's family members and returns a lookup that turns a user id into a
 * display label through recordActorName. FamilyActivityWorkspace connects the audit model's
 * activity state and paging to FamilyActivityScreen. RecordAuditDialog shows one record's details,
 * who created and changed it, its revisions and, for symptom records, a linked meal. Each async
 * load notes the gateway identity and the repository selectionVersion before it suspends, and
 * drops its result if either has changed by the time it returns.
 */
package com.briteto.babylog.cloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.audit.EventRevisionSection
import com.briteto.babylog.cloud.audit.FamilyActivityScreen
import com.briteto.babylog.cloud.family.FamilyMember
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.PageToolbar
import com.briteto.babylog.ui.ParentDateText

import java.util.concurrent.CancellationException

/**
 * Labels are checked in order: owner, then a member of this baby, then the current user, then a
 * generic label. For example, if user equals ownerId and owner_relationship is an empty string,
 * takeIf rejects it and FamilyRole.OWNER.label is returned.
 */
internal fun recordActorName(
    user: String,
    currentUser: String?,
    baby: CloudBaby,
    members: List<FamilyMember>,
): String {
    if (user == baby.ownerId) {
        return text(baby.raw, "owner_relationship")
            ?.takeIf { it.isNotEmpty() }
            ?: FamilyRole.OWNER.label
    }
    // Both babyId and userId must match, so a user's membership on a different baby does not give
    // a label here.
    val member = members.firstOrNull { it.babyId == baby.id && it.userId == user }
    if (member != null) {
        return members.first { it.babyId == baby.id && it.userId == user }.label
    }
    // If there is no signed-in identity, currentUser is null and can never equal the non-null
    // user, so the generic label is returned.
    return if (user == currentUser) "我" else "家庭成员"
}

@Composable
private fun actorNames(model: CloudViewModel, baby: CloudBaby): (String) -> String {
    val babyId = baby.id
    val identity = model.repository.gateway.identity()
    // The list is keyed on babyId and identity, so it starts empty again after a switch and names
    // use the fallbacks until the load finishes.
    val members = remember(babyId, identity) { mutableStateOf<List<FamilyMember>>(emptyList()) }
    LaunchedEffect(babyId, identity) {
        val usedIdentity = model.repository.gateway.identity()
        val usedSelection = model.repository.selectionVersion
        try {
            val snapshot = model.family.load(baby)
            // If the account or selection changed during load, the stale snapshot is dropped and
            // the list stays as it was.
            if (
                usedIdentity == model.repository.gateway.identity() &&
                usedSelection == model.repository.selectionVersion
            ) {
                members.value = snapshot.members
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the load instead of being
            // treated as a load failure.
            throw error
        } catch (error: Exception) {
            // After a failed load, names fall back to the owner, "我" or the generic label.
            members.value = emptyList()
        }
    }
    // The lambda reads members.value each time it is called, so callers that use it during
    // composition update when the load completes.
    return { user ->
        recordActorName(
            user = user,
            currentUser = model.repository.gateway.identity()?.userId,
            baby = baby,
            members = members.value,
        )
    }
}

@Composable
fun FamilyActivityWorkspace(
    model: CloudViewModel,
    baby: CloudBaby?,
    onBack: () -> Unit,
) {
    // Back handling is registered before the null check, so the bare toolbar page can still be
    // closed.
    BackHandler(onBack = onBack)
    if (baby == null) {
        PageToolbar("家庭活动记录", onBack)
        return
    }
    val activity by model.audit.activity.collectAsState()
    val names = actorNames(model, baby)
    val babyId = baby.id
    LaunchedEffect(babyId) {
        model.audit.loadActivity()
    }
    FamilyActivityScreen(
        state = activity,
        allowed = model.audit.canViewActivity,
        actorName = names,
        onRefresh = { model.audit.loadActivity() },
        onOlder = {
            model.audit.loadActivity(1)
        },
        onNewer = {
            model.audit.loadActivity(-1)
        },
        onBack = onBack,
    )
}

@Composable
fun RecordAuditDialog(
    model: CloudViewModel,
    baby: CloudBaby,
    event: CloudEvent,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
) {
    val revisions by model.audit.revisions.collectAsState()
    val names = actorNames(model, baby)
    val eventId = event.id
    val version = event.version
    val related = remember(eventId, version) { mutableStateOf<CloudEvent?>(null) }
    // This flag separates "still loading" from "loaded but null", which lets the text below choose
    // between a waiting message and an unavailable message.
    val relatedLoaded = remember(eventId, version) { mutableStateOf(false) }
    val relatedId = text(event.raw, "related_event_id")
    LaunchedEffect(eventId, version, relatedId) {
        if (event.type != "symptom" || relatedId == null) return@LaunchedEffect
        val usedIdentity = model.repository.gateway.identity()
        val usedSelection = model.repository.selectionVersion
        val loadedRelated = try {
            model.repository.loadEventDetails(relatedId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // The selected baby and verification state are also checked. If any check fails,
        // relatedLoaded stays false and the loading text remains.
        if (
            usedIdentity == model.repository.gateway.identity() &&
            usedSelection == model.repository.selectionVersion &&
            model.cloud.value.selectedBabyId == baby.id &&
            !model.cloud.value.requiresVerification
        ) {
            related.value = loadedRelated
            relatedLoaded.value = true
        }
    }
    LaunchedEffect(event.id, event.version) {
        model.audit.loadRevisions(event)
    }
    // This is keyed on the id only, so a new version of the same event reloads its revisions
    // without clearing them first.
    DisposableEffect(event.id) {
        onDispose {
            model.audit.clearRevisions()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onDismiss) { Text("关闭") }
        },
        dismissButton = {
            if (model.cloud.value.canWrite && event.editable) {
                // For example, a user with role "member" who did not record the event sees no edit
                // button, even with write access.
                val assignedToCurrentUser = model.cloud.value.role in setOf("owner", "admin") ||
                    text(event.raw, "recorded_by_user_id") == model.repository.gateway.identity()?.userId
                if (assignedToCurrentUser) {
                    TextButton(onEdit) { Text("编辑") }
                }
            }
        },
        title = { Text(event.displayTitle()) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(event.displayDetail())
                event.notes?.let { Text(it) }
                if (event.type == "symptom" && relatedId != null) {
                    Text("家长确认的相关餐次", style = MaterialTheme.typography.titleSmall)
                    Text(
                        when {
                            // The deleted check comes before the null check, so a loaded but
                            // deleted meal shows the deletion notice rather than its details.
                            !relatedLoaded.value -> "正在读取相关记录…"
                            related.value?.deleted == true -> "关联的辅食记录已删除，保留这次症状记录。"
                            related.value == null -> "相关餐次暂无法读取，请稍后重新查看。"
                            else -> related.value!!.displayDetail()
                        },
                    )
                    Text(
                        "时间接近不代表因果关系，也不是过敏诊断。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                text(event.raw, "recorded_by_user_id")?.let {
                    Text("记录人：${names(it)}")
                }
                // A created_at value that cannot be parsed is caught by runCatching, and the line
                // is left out.
                text(event.raw, "created_at")
                    ?.let { runCatching { parseCloudInstant(it) }.getOrNull() }
                    ?.let { Text("创建时间：${ParentDateText.dateTime(it)}", style = MaterialTheme.typography.bodySmall) }
                // The modifier's name comes from updated_by_user_id, but the time comes from the
                // event's updatedAt field.
                text(event.raw, "updated_by_user_id")?.let {
                    Text("最后修改：${names(it)} · ${ParentDateText.dateTime(event.updatedAt)}", style = MaterialTheme.typography.bodySmall)
                }
                EventRevisionSection(
                    event = event,
                    state = revisions,
                    actorName = names,
                    onRetry = { model.audit.loadRevisions(event) },
                )
            }
        },
    )
}
