/*
 * Opens each record editor from the home tab, picks one of its choices, saves, and checks the
 * value the server stored for that choice. saved waits for an event of a type and then requires
 * exactly one, reading its per-type data column, so each test saves at most one record of a type
 * before reading it. The feed tests seed a four-month-old with two earlier bottles to check which
 * amount presets appear, and start the nursing timer from the editor.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.stubs.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The record editors as the home tab opens them: each choice they offer is saved on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class RecordEditorScreenTest : CloudScreens() {
    /** Opens the editor of [kind] from the home tab's other record types. */
    private fun addOther(kind: String) {
        // Two steps: the OTHER add button, then that kind's entry in its list.
        node("cloud-add-OTHER").click()
        node("cloud-other-add-$kind").click()
    }

    /** The saved record's data once one of [type] is on the server. */
    private fun saved(baby: String, type: String, column: String = "${type}_data"): JsonObject {
        settle { serverEvents(baby).any { it.str("type") == type } }
        // single() throws if a second record of the type was saved before this call.
        return serverEvents(baby).single { it.str("type") == type }[column] as JsonObject
    }

    @Test
    fun healthEditorSavesTheMethodsSymptomsAndUnitsItsRulesAccept() {
        val baby = onHome()
        addOther("TEMPERATURE")
        node("healthCelsius").type("37.6")
        text("腋温").click()
        node("record-save").click()
        // The chosen method tile is stored as the code armpit.
        assertEquals("armpit", saved(baby, "temperature").str("measure_method"))

        addOther("SYMPTOM")
        text("皮疹").click()
        node("record-save").click()
        addOther("JAUNDICE")
        node("healthBilirubin").type("180")
        text("µmol/L").click()
        node("record-save").click()
        // Both the symptom and the jaundice editors write symptom events, so the wait is for two
        // before either is read.
        settle { serverEvents(baby).count { it.str("type") == "symptom" } == 2 }
        val symptoms = serverEvents(baby).filter { it.str("type") == "symptom" }.map { it["symptom_data"] as JsonObject }
        assertEquals(setOf("rash", "jaundice"), symptoms.map { it.str("symptom_type") }.toSet())
        // The µmol/L tile is stored with a plain ASCII u.
        assertEquals("umol/L", symptoms.single { it.str("symptom_type") == "jaundice" }.str("bilirubin_unit"))
    }

    @Test
    fun aSolidMealTakesAFoodFromACategoryAndAMedicationAUnitTile() {
        val baby = onHome()
        addOther("SOLID")
        // The last grain match for an empty query, so the test follows the catalog's own order
        // instead of naming a food.
        val food = SolidFoodCatalog.search("", "grain").last()
        text("谷物").click()
        node("record-food-catalog-${food.id}").click()
        node("record-save").click()
        // food_items must hold exactly one item, named as in the catalog.
        assertEquals(food.name, ((saved(baby, "feeding")["food_items"] as JsonArray).single() as JsonObject).str("name"))

        addOther("MEDICATION")
        node("record-medication-name").type("维生素D")
        node("record-medication-amount").type("1")
        node("choice-粒").click()
        node("record-save").click()
        // The unit tile is stored as the code pill.
        assertEquals("pill", saved(baby, "medication").str("unit"))
    }

    @Test
    fun aFourMonthOldsBottlePresetsFollowTheAgeRuleAndARecentAmount() {
        // open() rather than onHome(), so the baby can be seeded with a chosen birth date.
        open()
        val baby = seedBabyOf(userId, "小米", LocalDate.now().minusMonths(4).toString())
        fun bottle(ml: Int, hoursAgo: Long) =
            seedEvent(baby, "feeding", buildJsonObject { put("feed_type", "formula"); put("amount_ml", ml) }, Instant.now().minus(hoursAgo, ChronoUnit.HOURS))
        // The latest amount is offered as "上次" anyway; the earlier one only as a recent preset.
        val seeded = listOf(bottle(140, 3), bottle(100, 1))
        model.babies()
        // Waits until the owner role is loaded and both seeded feeds are in the model, so the
        // presets are built from them.
        settle { model.cloud.value.role == "owner" && model.cloud.value.events.map { it.id }.containsAll(seeded) }
        node("cloud-add-FEED").click()
        // The lookup asserts the 90 preset exists, while find returns null for 60.
        node("record-amount-preset-90")
        assertNull(find("record-amount-preset-60"))
        node("record-amount-preset-140").click()
        text("保存").click()
        // The new feed is the one event whose id is not a seeded one.
        settle { serverEvents(baby).any { it.str("id") !in seeded } }
        assertEquals("140", (serverEvents(baby).single { it.str("id") !in seeded }["feeding_data"] as JsonObject).str("amount_ml"))
    }

    @Test
    fun aNursingFeedStartsItsTimerFromTheEditor() {
        val baby = onHome()
        node("cloud-add-FEED").click()
        node("choice-direct").click()
        node("record-start-nursing-timer").click()
        // Saving only after the timer has started is what puts nursing_details in the saved feed.
        settle { model.timer.value != null }
        text("保存").click()
        assertNotNull(saved(baby, "feeding")["nursing_details"] as? JsonObject)
    }
}
