/*
 * Builds a JSON patch that holds only the baby profile fields a draft changes. It does this by
 * rebuilding a draft from the stored baby in the same zone and comparing the two field by field;
 * editBaby sends the result to the server.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun babyProfilePatch(
    baby: CloudBaby,
    draft: BabyProfileDraft,
    canEditOwnerRelationship: Boolean = true,
    zone: ZoneId = ZoneId.systemDefault(),
): JsonObject {
    // The draft's own zone id, when set, overrides the caller's zone for both the comparison and
    // the birth_date instant.
    val effectiveZone = draft.dateZoneId?.let(ZoneId::of) ?: zone
    val original = BabyProfileDraft.from(baby, effectiveZone)
    draft.validate(baby.raw.text("gender"))
    return buildJsonObject {
        if (draft.name != original.name) put("name", draft.name.trim())
        if (draft.birthDate != original.birthDate) put("birth_date", draft.birthDate.atStartOfDay(effectiveZone).toInstant().toString())
        if (draft.gender != original.gender) put("gender", draft.gender)
        if (draft.ownerRelationship != original.ownerRelationship) {
            if (!canEditOwnerRelationship) {
                throw IllegalArgumentException("只有所有者可以修改此称谓")
            }
            put("owner_relationship", draft.ownerRelationship.trim())
        }
        // When the draft has no growth details but the birth date changed, the stored growth
        // details are patched again against the new birth date.
        val growth = draft.growthDetails ?: original.growthDetails?.takeIf { draft.birthDate != original.birthDate }
        growth?.patch(baby, draft.birthDate, effectiveZone)?.forEach { (key, value) -> put(key, value) }
    }
}
