package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.stubs.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        node("cloud-add-OTHER").click()
        node("cloud-other-add-$kind").click()
    }

    /** The saved record's data once one of [type] is on the server. */
    private fun saved(baby: String, type: String, column: String = "${type}_data"): JsonObject {
        settle { serverEvents(baby).any { it.str("type") == type } }
        return serverEvents(baby).single { it.str("type") == type }[column] as JsonObject
    }

    @Test
    fun healthEditorSavesTheMethodsSymptomsAndUnitsItsRulesAccept() {
        val baby = onHome()
        addOther("TEMPERATURE")
        node("healthCelsius").type("37.6")
        text("腋温").click()
        node("record-save").click()
        assertEquals("armpit", saved(baby, "temperature").str("measure_method"))

        addOther("SYMPTOM")
        text("皮疹").click()
        node("record-save").click()
        addOther("JAUNDICE")
        node("healthBilirubin").type("180")
        text("µmol/L").click()
        node("record-save").click()
        settle { serverEvents(baby).count { it.str("type") == "symptom" } == 2 }
        val symptoms = serverEvents(baby).filter { it.str("type") == "symptom" }.map { it["symptom_data"] as JsonObject }
        assertEquals(setOf("rash", "jaundice"), symptoms.map { it.str("symptom_type") }.toSet())
        assertEquals("umol/L", symptoms.single { it.str("symptom_type") == "jaundice" }.str("bilirubin_unit"))
    }

    @Test
    fun aSolidMealTakesAFoodFromTheCatalog() {
        val baby = onHome()
        addOther("SOLID")
        val food = SolidFoodCatalog.featured.first()
        node("record-food-catalog-${food.id}").click()
        node("record-save").click()
        assertEquals(food.name, ((saved(baby, "feeding")["food_items"] as JsonArray).single() as JsonObject).str("name"))
    }

    @Test
    fun aBottleFeedTakesItsAmountFromAPreset() {
        val baby = onHome()
        node("cloud-add-FEED").click()
        node("record-amount-preset-60").click()
        text("保存").click()
        assertEquals("60", saved(baby, "feeding").str("amount_ml"))
    }

    @Test
    fun aNursingFeedStartsItsTimerFromTheEditor() {
        val baby = onHome()
        node("cloud-add-FEED").click()
        node("choice-direct").click()
        node("record-start-nursing-timer").click()
        settle { model.timer.value != null }
        text("保存").click()
        assertNotNull(saved(baby, "feeding")["nursing_details"] as? JsonObject)
    }
}
