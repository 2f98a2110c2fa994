/*
 * Holds the editable fields of a baby profile and checks them before saving. `from` builds a draft
 * from a CloudBaby, parsing its birth date in the given zone and keeping that zone's id, so
 * `validate` judges the future-date rule in the same zone.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import java.time.LocalDate
import java.time.ZoneId

data class BabyProfileDraft(
    val name: String,
    val birthDate: LocalDate,
    val gender: String = "unknown",
    val ownerRelationship: String = "",
    val growthDetails: BabyGrowthDetailsDraft? = null,
    val dateZoneId: String? = null,
) {
    /**
     * Each broken rule throws IllegalArgumentException through require.
     */
    fun validate(existingGender: String? = null) {
        // Counts code points, so a surrogate-pair emoji counts as one of the 24 allowed
        // characters.
        require(name.isNotBlank() && name.codePointCount(0, name.length) <= 24)
        val zone = dateZoneId?.let(ZoneId::of) ?: ZoneId.systemDefault()
        // A birth date of today passes; without dateZoneId the device's default zone decides what
        // today is.
        require(!birthDate.isAfter(LocalDate.now(zone)))
        // A gender outside the known set is accepted only when it is the unchanged existing value.
        require(gender in setOf("male", "female", "unknown") ||
            (gender.isNotBlank() && gender == existingGender))
        require(ownerRelationship.codePointCount(0, ownerRelationship.length) <= 24)
    }
    companion object {
        fun from(baby: CloudBaby, zone: ZoneId = ZoneId.systemDefault()): BabyProfileDraft =
            BabyProfileDraft(baby.name, parseCloudBirthDate(baby.birthDate, zone),
                baby.raw.text("gender") ?: "unknown", baby.raw.text("owner_relationship") ?: "",
                BabyGrowthDetailsDraft.from(baby, zone), zone.id)
    }
}
