/*
 * Renders the form for creating a baby profile, joining one by invite code, or editing an existing
 * baby. The caller owns every MutableState, and the composable reads and writes those holders
 * directly, so each edit lands in the caller's state. A create/join selector appears only when
 * editing is null. In edit mode it rebuilds a candidate CloudBaby from the live inputs through
 * currentBabyProfileDraft, babyProfilePatch and mergeCloudJson, then hands it with the original to
 * GrowthProfileImpactReview. The helpers below choose the gender options and the relationship
 * field's label and hint from the editing and ownership flags.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.briteto.babylog.cloud.growth.GrowthProfileImpactReview
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.FormSection
import com.briteto.babylog.ui.StatusBanner

import java.time.ZoneId

/**
 * Precondition: zone must be non-null whenever join is false, because the birthday field, the
 * growth fields and the patch builder all force-unwrap it. originalGrowth is read only in edit
 * mode.
 */
@Composable
internal fun ColumnScope.BabyProfileFormContent(
    editing: CloudBaby?,
    joinState: MutableState<Boolean>,
    accessibleBabyCount: Int,
    nameState: MutableState<String>,
    codeState: MutableState<String>,
    dateState: MutableState<String>,
    zone: ZoneId?,
    originalGrowth: BabyGrowthDetailsDraft?,
    pretermState: MutableState<Boolean>,
    correctionState: MutableState<Boolean>,
    growthSourceState: MutableState<String>,
    weeksState: MutableState<String>,
    daysState: MutableState<String>,
    dueDateState: MutableState<String>,
    canEditOwnerRelationship: Boolean,
    relationshipState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    genderState: MutableState<String>,
    savedZoneId: String
) {
    // Property delegation makes each read subscribe to the caller's state and each assignment
    // write back to it. busy is a val because it is only read here.
    var join by joinState
    var babyName by nameState
    var joinCode by codeState
    var birthDate by dateState
    var preterm by pretermState
    var correctionEnabled by correctionState
    var gestationSource by growthSourceState
    var gestationWeeksText by weeksState
    var gestationDaysText by daysState
    var assessmentDueDateText by dueDateState
    var relationshipToOwner by relationshipState
    var error by errorState
    val busy by busyState
    var genderValue by genderState

    // The mode selector only exists for new profiles. Picking index 1 turns on join mode, and any
    // switch clears a stale error.
    if (editing == null) {
        CapsuleSelector(
            options = listOf("新建档案", "使用邀请码"),
            selectedIndex = if (join) 1 else 0,
            onSelect = { index ->
                join = index == 1
                error = null
            },
            enabled = !busy
        )
        // This banner shows when creating with two or more accessible babies. It is purely
        // informational and disables nothing here.
        if (!join && accessibleBabyCount >= 2) {
            StatusBanner(
                message = "本版本最多在 2 位可访问宝宝的免费额度内新建。" +
                    "已有宝宝仍可访问，也可兑换有效邀请加入家庭。"
            )
        }
    }
    OutlinedTextField(
        value = babyName,
        onValueChange = { babyName = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        singleLine = true,
        label = { Text("宝宝名称") },
        supportingText = if (join) {
            { Text("名称将从邀请中自动读取，不可手动修改") }
        } else {
            // Outside join mode the name field has no supporting text at all.
            null
        }
    )
    if (join) {
        OutlinedTextField(
            value = joinCode,
            onValueChange = { joinCode = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            singleLine = true,
            label = { Text("邀请码") }
        )
    } else {
        // Both the create and edit paths reach this point, so a null zone throws here.
        BirthdayField(
            value = birthDate,
            onValueChange = { birthDate = it },
            busy = busy,
            zone = zone!!
        )
        FormSection("性别") {
            GenderOptionsContent(
                selectedValue = genderValue,
                enabled = !busy,
                onValueChange = { genderValue = it }
            )
        }
        // Growth fields appear only when editing a baby that has an originalGrowth draft. New
        // profiles get the hint shown further down instead.
        if (editing != null) {
            originalGrowth?.let { details ->
                BabyGrowthProfileFields(
                    details = details,
                    preterm = preterm,
                    onPretermChange = { preterm = it },
                    correctionEnabled = correctionEnabled,
                    onCorrectionEnabledChange = { correctionEnabled = it },
                    gestationSource = gestationSource,
                    onSourceChange = { gestationSource = it },
                    weeksText = gestationWeeksText,
                    onWeeksChange = { gestationWeeksText = it },
                    daysText = gestationDaysText,
                    onDaysChange = { gestationDaysText = it },
                    dueDateText = assessmentDueDateText,
                    onDueDateChange = { assessmentDueDateText = it },
                    busy = busy,
                    zone = zone!!
                )
            }
        }
        // Builds the edited baby from the current inputs to preview its effect on growth data.
        editing?.let { value ->
            runCatching {
                // Any exception from building the draft, the patch or the merged JSON ends up as
                // null through getOrNull. The impact review is then skipped rather than crashing
                // the form.
                val candidateDraft = currentBabyProfileDraft(
                    original = originalGrowth,
                    timeZoneId = savedZoneId,
                    preterm = preterm,
                    gestationSource = gestationSource,
                    correctionEnabled = correctionEnabled,
                    gestationWeeksText = gestationWeeksText,
                    gestationDaysText = gestationDaysText,
                    assessmentDueDateText = assessmentDueDateText,
                    rawBabyName = babyName,
                    rawBirthDate = birthDate,
                    genderValue = genderValue,
                    relationshipValue = relationshipToOwner
                )
                val patch = babyProfilePatch(
                    baby = value,
                    draft = candidateDraft,
                    canEditOwnerRelationship = canEditOwnerRelationship,
                    zone = zone!!
                )
                // The patch is merged into the baby's raw JSON. birthDate is read back from the
                // merged birth_date and falls back to the old value when that key is absent. The
                // name is the untrimmed field text.
                val merged = mergeCloudJson(value.raw, patch)
                CloudBaby(
                    id = value.id,
                    name = babyName,
                    birthDate = text(merged, "birth_date") ?: value.birthDate,
                    ownerId = value.ownerId,
                    raw = merged
                )
            }.getOrNull()?.let { candidate ->
                GrowthProfileImpactReview(
                    original = editing,
                    updated = candidate
                )
            }
        }
        // This hint appears only on the create path, where the growth fields are not offered.
        if (editing == null) {
            Text(
                "早产及校正月龄资料可在建档后，通过“编辑宝宝资料”补充。",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    OutlinedTextField(
        value = relationshipToOwner,
        onValueChange = { relationshipToOwner = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && (editing == null || canEditOwnerRelationship),
        singleLine = true,
        label = { Text(relationshipLabel(editing, canEditOwnerRelationship)) },
        supportingText = { Text(relationshipSupportText(editing, canEditOwnerRelationship)) }
    )
    // Progress and errors render last, so they sit under whichever fields are present.
    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    error?.let { StatusBanner(it, tone = BannerTone.ERROR) }
}

@Composable
internal fun GenderOptionsContent(selectedValue: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    // Each pair maps a stored key to its displayed label. Selection and callbacks go through the
    // key, not the label.
    val options = listOf("male" to "男孩", "female" to "女孩", "unknown" to "暂不填写")
    // A selectedValue that matches no key gives index -1. A tap maps the chosen index back to its
    // stored key.
    CapsuleSelector(options.map { it.second }, options.indexOfFirst { it.first == selectedValue }, { onValueChange(options[it].first) }, enabled = enabled)
}

/** A new baby asks for the creator's relationship; an edited one shows the owner's. */
internal fun relationshipLabel(editing: CloudBaby?, canEditOwnerRelationship: Boolean): String =
    if (editing == null) "我与宝宝的关系" else "所有者称谓"

/**
 * The restriction message appears only when editing without permission. Every other case,
 * including creation, shows the length and example hint.
 */
internal fun relationshipSupportText(editing: CloudBaby?, canEditOwnerRelationship: Boolean): String =
    if (editing != null && !canEditOwnerRelationship) "只有所有者可以修改此称谓" else "最多24个字，如妈妈、爸爸"
