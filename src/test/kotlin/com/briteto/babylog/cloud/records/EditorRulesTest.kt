/*
 * Checks the editors' input rules. milkPatch turns a bottle amount into amount_ml and refuses
 * zero. Patches built by healthRecordPatch and passed through validateHealthData accept a
 * temperature up to 45 °C, refuse 45.5, and refuse a measuring method or bilirubin unit outside
 * the allowed values, each with a user-facing message.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.model.validateHealthData
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    @Test
    fun aBottleAmountMustBeAPositiveWholeNumber() {
        // Starting from empty data, "90" is stored as a JSON number, so its toString has no
        // quotes.
        assertEquals("90", milkPatch(buildJsonObject { }, "formula", "90", "", null, Instant.now())["amount_ml"].toString())
        val zero = assertThrows(IllegalArgumentException::class.java) {
            milkPatch(buildJsonObject { }, "formula", "0", "", null, Instant.now())
        }
        assertEquals("奶量请填写正整数", zero.message)
    }

    @Test
    fun aTemperatureIsAcceptedFrom30To45Degrees() {
        // Every check uses the armpit method, which is accepted, so only the celsius value decides
        // the outcome.
        fun check(celsius: String) = validateHealthData(
            "temperature", healthRecordPatch("temperature", buildJsonObject { }, mapOf("celsius" to celsius, "measure_method" to "armpit")), null,
        )
        // 45 is accepted as the inclusive upper bound, while 45.5 just above it is refused.
        check("45")
        val fever = assertThrows(IllegalArgumentException::class.java) { check("45.5") }
        assertEquals("体温请填写30–45°C之间的数值", fever.message)
    }

    @Test
    fun aMethodOrUnitOutsideTheRulesIsRefused() {
        val axillary = assertThrows(IllegalArgumentException::class.java) {
            // The armpit method passes but axillary is refused, so the method must be one of the
            // exact accepted values.
            validateHealthData("temperature", healthRecordPatch("temperature", buildJsonObject { }, mapOf("celsius" to "37.6", "measure_method" to "axillary")), null)
        }
        assertEquals("请选择测量方式", axillary.message)
        // A numeric bilirubin value with a unit other than the accepted one is refused. The
        // records tests use mg/dL, which is accepted.
        val micromoles = mapOf("symptom_type" to "jaundice", "bilirubin_value" to "180", "bilirubin_unit" to "μmol/L")
        val unit = assertThrows(IllegalArgumentException::class.java) {
            validateHealthData("symptom", healthRecordPatch("symptom", buildJsonObject { }, micromoles), null)
        }
        assertEquals("请确认胆红素单位", unit.message)
    }
}
