/*
 * Turns an edited set of preterm birth details into a JSON patch that holds only the fields
 * differing from a baby's stored raw record, and checks the edit against that record. `from` reads
 * the stored record into a draft that serves as the baseline. `patch` compares the caller's draft
 * with that baseline and writes nulls to clear gestation fields when preterm is switched off. When
 * the baby is preterm, replaceSource decides whether gestation or due date is written while the
 * other is cleared. A changed birth date is checked against whichever due date and gestation will
 * remain, and rejected input throws IllegalArgumentException instead of giving a patch.
 */
package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

data class BabyGrowthDetailsDraft(
    val isPreterm: Boolean = false,
    val gestationalAgeWeeks: Int? = null,
    val gestationalAgeDays: Int? = null,
    val dueDate: LocalDate? = null,
    val correctedAgeEnabled: Boolean? = null,
    /** Recorded source to overwrite on save; null keeps the recorded gestation and due date, which must then stay consistent. */
    val replaceSource: BabyGrowthSource? = null,
    val hasUnreadableDueDate: Boolean = false,
) {
    /** Builds the patch of changed growth fields, rejecting input that conflicts with the recorded data. */
    internal fun patch(
        baby: CloudBaby,
        birthDate: LocalDate,
        zone: ZoneId,
    ): JsonObject {
        // The baseline is parsed with the same zone as the caller's dates, so the equality checks
        // below compare like with like.
        val original = from(baby, zone)
        val originalBirthDate = parseCloudBirthDate(baby.birthDate, zone)
        return buildJsonObject {
            // is_preterm is written only when it flips.
            if (isPreterm != original.isPreterm) put("is_preterm", isPreterm)
            when {
                // Turning preterm off clears every gestation field and disables corrected age,
                // whatever the draft holds.
                original.isPreterm && !isPreterm -> {
                    put("gestational_age_weeks", JsonNull)
                    put("gestational_age_days", JsonNull)
                    put("due_date", JsonNull)
                    put("corrected_age_enabled", false)
                }
                isPreterm -> {
                    // With an unreadable stored due date and no replacement chosen, a new birth
                    // date cannot be checked against it, so the save is refused.
                    if (birthDate != originalBirthDate && replaceSource == null && original.hasUnreadableDueDate) {
                        throw IllegalArgumentException("已记录的预产期资料无法读取，请核对后选择要保留的出生资料")
                    }
                    if (!original.isPreterm) {
                        // For a baby newly marked preterm, corrected age defaults to true when the
                        // caller left it null.
                        putIfChanged(baby, "corrected_age_enabled", JsonPrimitive(correctedAgeEnabled ?: true))
                    } else if (correctedAgeEnabled != original.correctedAgeEnabled) {
                        putIfChanged(baby, "corrected_age_enabled", correctedAgeEnabled?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                    when (replaceSource) {
                        BabyGrowthSource.GESTATION -> {
                            val weeks = gestationalAgeWeeks ?: throw IllegalArgumentException("请填写出生孕周")
                            require(weeks in 22..36) { "出生孕周请填写22至36周，天数0至6" }
                            val days = gestationalAgeDays
                            require(days == null || days in 0..6) { "出生孕周请填写22至36周，天数0至6" }
                            // Older records may hold weeks with null days. A null day count is
                            // accepted only if the weeks are unchanged and the stored days were
                            // already null.
                            val canKeepLegacyZeroDays = days == null &&
                                original.gestationalAgeWeeks == weeks &&
                                original.gestationalAgeDays == null
                            require(days != null || canKeepLegacyZeroDays) { "请填写孕周的天数（0至6）" }
                            putIfChanged(baby, "gestational_age_weeks", JsonPrimitive(weeks))
                            putIfChanged(baby, "gestational_age_days", days?.let { JsonPrimitive(it) } ?: JsonNull)
                            putIfChanged(baby, "due_date", JsonNull)
                        }
                        BabyGrowthSource.DUE_DATE -> {
                            val due = dueDate ?: throw IllegalArgumentException("请填写预产期")
                            // For example, a due date 70 days after birth passes, while 20 or 130
                            // days fails the range below.
                            val dueDelta = ChronoUnit.DAYS.between(birthDate, due)
                            require(dueDelta in 22..126) { "预产期需在生日之后22至126天，请核对出生资料" }
                            // The due date is compared as a parsed day rather than as raw JSON,
                            // then stored as the instant at start of that day in the zone.
                            if (due != original.dueDate) put("due_date", due.atStartOfDay(zone).toInstant().toString())
                            putIfChanged(baby, "gestational_age_weeks", JsonNull)
                            putIfChanged(baby, "gestational_age_days", JsonNull)
                        }
                        null -> Unit
                    }
                    // This is the due date the record will hold after the patch. The gestation
                    // source clears it, leaving nothing to check.
                    val effectiveDue = when (replaceSource) {
                        BabyGrowthSource.GESTATION -> null
                        BabyGrowthSource.DUE_DATE -> dueDate
                        null -> original.dueDate
                    }
                    if (birthDate != originalBirthDate && effectiveDue != null) {
                        val delta = ChronoUnit.DAYS.between(birthDate, effectiveDue)
                        require(delta in 22..126) { "生日与已记录的预产期不一致，请核对资料" }
                        if (replaceSource == null && (original.gestationalAgeWeeks != null || original.gestationalAgeDays != null)) {
                            val weeks = original.gestationalAgeWeeks
                            val days = original.gestationalAgeDays ?: 0
                            val consistent = weeks != null &&
                                weeks in 22..42 &&
                                days in 0..6 &&
                                birthDate.plusDays((280 - weeks * 7 - days).toLong()) == effectiveDue
                            require(consistent) { "生日修改后，孕周与预产期资料不一致，请选择要保留的资料" }
                        }
                    }
                }
            }
        }
    }

    private fun JsonObjectBuilder.putIfChanged(
        baby: CloudBaby,
        key: String,
        value: JsonElement,
    ) {
        // A missing key counts as JsonNull, so clearing an absent field writes nothing.
        if ((baby.raw[key] ?: JsonNull) != value) put(key, value)
    }

    companion object {
        fun from(
            baby: CloudBaby,
            zone: ZoneId = ZoneId.systemDefault(),
        ): BabyGrowthDetailsDraft {
            val dueElement = baby.raw["due_date"]
            // An explicit JSON null is treated the same as an absent field.
            val hasRecordedDueDate = dueElement != null && dueElement != JsonNull
            val dueDate = if (!hasRecordedDueDate) {
                null
            } else {
                // A non-string or unparsable value yields null here instead of throwing, and is
                // then flagged as unreadable.
                runCatching {
                    require(dueElement is JsonPrimitive && dueElement.isString)
                    parseCloudBirthDate(dueElement.content, zone)
                }.getOrNull()
            }
            // Anything other than a boolean true counts as not preterm.
            val isPreterm = (baby.raw["is_preterm"] as? JsonPrimitive)?.booleanOrNull == true
            val weeks = (baby.raw["gestational_age_weeks"] as? JsonPrimitive)?.intOrNull
            val days = (baby.raw["gestational_age_days"] as? JsonPrimitive)?.intOrNull
            val corrected = (baby.raw["corrected_age_enabled"] as? JsonPrimitive)?.booleanOrNull
            return BabyGrowthDetailsDraft(
                isPreterm = isPreterm,
                gestationalAgeWeeks = weeks,
                gestationalAgeDays = days,
                dueDate = dueDate,
                correctedAgeEnabled = corrected,
                hasUnreadableDueDate = hasRecordedDueDate && dueDate == null,
            )
        }
    }
}
