/*
 * Works out a baby's actual age in days on a given date. When the profile supports it, it also
 * works out a signed corrected age, counted from a due date that comes either from gestational
 * weeks and days or from an explicit due_date field. resolve first parses the birth date. It then
 * sorts the gestation data into a reason and lets overrides replace that reason in order: before
 * birth, not preterm, disabled, two-year cutoff, before due date. referenceDays then picks
 * corrected days, actual days, or null when no age reference should be used.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

data class GrowthAge(
    val actualDays: Int?,
    val signedCorrectedDays: Int?,
    val reason: String,
    val beforeDueDate: Boolean = false,
    val sourceConflict: Boolean = false
) {
    /**
     * Correction applies only when reason is still "available" after every override in resolve.
     */
    val usesCorrection: Boolean get() = reason == "available"
    /**
     * Null means no age reference at all; for example, a preterm baby whose corrected age is -10
     * days gets null here rather than the actual age.
     */
    val referenceDays: Int? get() = if (beforeDueDate || reason == "beforeBirth") null else if (usesCorrection) signedCorrectedDays else actualDays

    companion object {
        fun resolve(baby: CloudBaby, on: LocalDate, zone: ZoneId = ZoneId.systemDefault()): GrowthAge {
            // A birth date that is missing or fails to parse leaves both day counts null.
            val birth = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
                ?: return GrowthAge(null, null, "missingBirth")

            // This is negative when on is before birth.
            val actual = birth.until(on, ChronoUnit.DAYS).toInt()
            val preterm = (baby.raw["is_preterm"] as? JsonPrimitive)?.booleanOrNull == true
            val weeksElement = baby.raw["gestational_age_weeks"]
            val daysElement = baby.raw["gestational_age_days"]
            val weeksValue = (weeksElement as? JsonPrimitive)?.intOrNull
            val daysValue = (daysElement as? JsonPrimitive)?.intOrNull
            // These flags test whether a value is present, not whether it is valid; a present
            // value that is not an integer gives a null weeksValue or daysValue, which is marked
            // invalid below.
            val weekPart = weeksElement != null && weeksElement != JsonNull
            val dayPart = daysElement != null && daysElement != JsonNull
            val dueIso = baby.raw.text("due_date")
            val explicitDue = dueIso?.let { runCatching { parseCloudBirthDate(it, zone) }.getOrNull() }
            var reason = "unsupported"
            var due: LocalDate? = null

            if (weekPart) {
                val weeks = weeksValue
                val extraDays = daysValue ?: 0
                // A present days value that is not an integer is invalid here, while days given
                // without weeks reach the final else.
                if (weeks == null || weeks < 0 || (dayPart && daysValue == null)) {
                    reason = "invalid"
                } else if (extraDays !in 0..6) {
                    reason = "invalid"
                } else if (weeks in 22..42) {
                    // Due date lies 40 weeks (280 days) after conception-equivalent start
                    due = birth.plusDays((280 - (weeks * 7) - extraDays).toLong())
                    // From 37 to 42 weeks a due date and corrected days are still set, but the
                    // reason is not "available".
                    reason = if (weeks < 37) "available" else "notPretermGestation"
                } else {
                    reason = "unsupported"
                }
            } else if (!dayPart) {
                if (dueIso == null) {
                    reason = "missing"
                } else {
                    // This counts how many days before the explicit due date the baby was born;
                    // fewer than 22 days early counts as not preterm, and more than 126 is out of
                    // range.
                    val dueDaysFromBirth = explicitDue?.let { ChronoUnit.DAYS.between(birth, it) }
                    if (dueDaysFromBirth == null || dueDaysFromBirth <= 0) {
                        reason = "invalid"
                    } else if (dueDaysFromBirth < 22) {
                        reason = "notPretermGestation"
                    } else if (dueDaysFromBirth > 126) {
                        reason = "unsupported"
                    } else {
                        reason = "available"
                    }
                    // due is set even when the explicit date was judged invalid or out of range,
                    // so corrected days can be non-null while the reason is something other than
                    // "available".
                    due = explicitDue
                }
            } else {
                reason = "invalid"
            }

            // For example, with a due date 53 days after birth and on 60 days after birth, actual
            // is 60 and corrected is 7.
            val corrected = due?.let { ChronoUnit.DAYS.between(it, on).toInt() }
            val preDue = actual >= 0 && preterm && reason == "available" &&
                corrected != null && corrected < 0

            // The first matching branch wins, so beforeBirth outranks every other reason and
            // disabled outranks the cutoff; if nothing matches, the gestation reason stays.
            when {
                actual < 0 -> reason = "beforeBirth"
                !preterm -> reason = "notPreterm"
                (baby.raw["corrected_age_enabled"] as? JsonPrimitive)?.booleanOrNull == false -> reason = "disabled"
                // The limit is birth plus two calendar years, so the second birthday itself
                // already ends correction.
                on >= birth.plusYears(2) -> reason = "cutoff"
                preDue -> reason = "beforeDueDate"
            }

            return GrowthAge(
                actualDays = actual,
                signedCorrectedDays = corrected,
                reason = reason,
                beforeDueDate = preDue,
                sourceConflict = weekPart && dueIso != null && (due == null || due != explicitDue)
            )
        }
    }
}
