/*
 * Checks which age reference a weighed measurement is read against, and that a vaccine plan draft
 * keeps its catalog id only while its name still matches that catalog entry. The helper below
 * builds a measurement whose event data holds only a weight. Each case then changes just the age
 * in days and the kilograms.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrowthRulesTest {
    /**
     * The event's date and the measurement date stay fixed at 2024-07-01. Only the age handed to
     * GrowthAge changes between calls, so any difference in the reference found comes from
     * ageDays.
     */
    private fun weighed(ageDays: Int, kg: Double) = GrowthMeasurement(
        CloudEvent(Json.parseToJsonElement("""{"id":"33333333-3333-4333-8333-333333333333",
            "baby_id":"22222222-2222-4222-8222-222222222222","type":"measurement","timestamp":"2024-07-01T00:00:00Z",
            "version":1,"created_at":"2024-07-01T00:00:00Z","updated_at":"2024-07-01T00:00:00Z",
            "recorded_by_user_id":"44444444-4444-4444-8444-444444444444","source":"manual","raw_text":"",
            "measurement_data":{"weight_kg":$kg}}""").jsonObject),
        LocalDate.of(2024, 7, 1),
        GrowthAge(ageDays, null, "unsupported"),
    )

    @Test
    fun measurementsAreReadAgainstTheReferencesForTheFirstTwoYearsOnly() {
        // Six months (183 days) and the China median weight for girls of that age.
        val sixMonths = weighed(183, 7.8)
        // With no standard named, the lookup returns the default reference, where 7.8 kg sits at
        // the median. Naming WHO 2006 places the same weight higher, near P62.
        val china = sixMonths.reference(GrowthMetric.WEIGHT, "female")!!
        assertEquals("约 P50", GrowthReferenceMath.percentile(7.8, china))
        assertEquals("约 P62", GrowthReferenceMath.percentile(7.8, sixMonths.reference(GrowthMetric.WEIGHT, "female", GrowthReferenceStandard.WHO_2006)!!))
        // The WHO 2006 standard reports that it does not support the HEAD metric.
        assertFalse(GrowthReferenceStandard.WHO_2006.supports(GrowthMetric.HEAD))
        // At 25 months no age reference applies.
        assertNull(weighed(761, 12.0).reference(GrowthMetric.WEIGHT, "female"))
    }

    @Test
    fun aCatalogVaccineKeepsItsCatalogName() {
        val planned = LocalDate.of(2024, 7, 1)
        // patch() stores the catalog id under catalog_vaccine_id. toString of that JSON string
        // keeps its quotes, which is why they are trimmed before comparing.
        val patch = VaccinePlanDraft(name = "乙肝", plannedDate = planned, catalogVaccineId = "hepb").patch()
        assertEquals("hepb", patch["catalog_vaccine_id"].toString().trim('"'))
        // The same name paired with a different catalog id makes patch() throw
        // IllegalArgumentException. The user-facing message is checked below.
        val renamed = assertThrows(IllegalArgumentException::class.java) {
            VaccinePlanDraft(name = "乙肝", plannedDate = planned, catalogVaccineId = "bcg").patch()
        }
        assertEquals("疫苗名称已修改，请重新选择目录或使用自定义名称", renamed.message)
    }
}
