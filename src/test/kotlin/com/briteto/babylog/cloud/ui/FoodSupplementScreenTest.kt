/*
 * Drives the solid-food archive and the daily supplement plans through CloudApp's screens by
 * clicking tagged nodes, then waits with settle until the server's store and the model's state
 * agree before asserting. Meals are read back from the server's feeding events, and mealSettles
 * also checks the model's cloud event with the same id, so a step is taken only once both copies
 * match and the food controller is idle. The supplement test saves a plan through the model and
 * then ticks, undoes, reminds and ends it in that order, settling on idle supplement state between
 * steps.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.food.flag
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.supplements.SupplementDraft
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The solid-food archive's and the daily supplements' work, driven from their screens in CloudApp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FoodSupplementScreenTest : CloudScreens() {
    /**
     * Every server event of the baby whose type is feeding; the food tests expect exactly one such
     * meal.
     */
    private fun meals(baby: String) = serverEvents(baby).filter { it.str("type") == "feeding" }

    /**
     * The cast throws when feeding_data is missing, instead of yielding an empty list.
     */
    private fun foods(meal: JsonObject) = (meal["feeding_data"] as JsonObject).foodItems()

    /** Waits until the food archive is idle on a meal whose server row and shown foods both pass [check]. */
    private fun mealSettles(baby: String, check: (List<JsonObject>) -> Boolean) = settle {
        // singleOrNull is null both before any meal exists and when more than one does, so the
        // wait goes on in either case.
        val meal = meals(baby).singleOrNull()
        // The loading flag is checked first so a half-finished save is never judged; the same
        // check then runs on the server's foods and on the model's event carrying the server row's
        // id.
        !model.foodController.state.value.loading && meal != null && check(foods(meal)) &&
            check(model.cloud.value.events.single { it.id == meal.str("id") }.data.foodItems())
    }

    /**
     * Settles only once today's metadata is loaded and complete and neither loading nor busy is
     * set, so the next click meets an idle screen.
     */
    private fun supplementsSettle() = settle { model.freeSupplements.state.value.let { it.metadata != null && it.todayComplete && !it.loading && !it.busy } }

    /** The food archive with the egg allergen chosen, which lists the catalog's egg foods not tried yet. */
    private fun onEggFoods(): String = onGrowth().also {
        node("growth-food-archive").click()
        node("food-allergen-egg").click()
    }

    @Test
    fun anUntriedEggIsTriedFirstThenItsMealGainsADishAndLosesOne() {
        val baby = onEggFoods()
        node("food-detail-catalog:egg").click()
        node("food-try-first").click()
        // Trying the egg first records one meal whose only food is flagged is_new.
        mealSettles(baby) { it.singleOrNull()?.flag("is_new") == true }
        // The meal's server id is part of the tags of its detail screen.
        val id = meals(baby).single().str("id")!!

        node("food-meal-details-$id").click()
        node("record-food-catalog-pumpkin").click()
        // The pumpkin is added after the egg, so it is the last of the two foods that the next
        // check reads.
        mealSettles(baby) { it.size == 2 }
        // The pumpkin was eaten before.
        node("food-attempt-id:pumpkin-tried").click()
        mealSettles(baby) { it.last().flag("is_new") == false }
        // Index 0 is the egg here, so removing it leaves only the pumpkin.
        node("record-food-remove-0").click()
        mealSettles(baby) { foods -> foods.map { it.text("name") } == listOf("南瓜") }
        // A meal keeps at least one food.
        node("record-food-remove-0").click()
        // The refusal shows this message, and the server's meal still lists the pumpkin.
        text("餐次未确认保存，请更新后核对再试。")
        assertEquals(listOf("南瓜"), foods(meals(baby).single()).map { it.text("name") })
    }

    @Test
    fun anEggEatenBeforeIsBackfilledWithItsRememberedMonth() {
        val baby = onEggFoods()
        node("food-detail-catalog:egg").click()
        // With the month chip chosen, the saved food carries date_precision approximateRange and
        // is_new false, as asserted below.
        node("food-chip-MONTH").click()
        node("food-backfill-save").click()
        settle { meals(baby).isNotEmpty() }
        // single() on both meals and foods: the backfill must create exactly one meal with one
        // food.
        val egg = foods(meals(baby).single()).single()
        assertEquals("approximateRange", egg.text("date_precision"))
        assertEquals(false, egg.flag("is_new"))
        // The archive lists it by its remembered range.
        node("food-detail-catalog:egg")
        // The expected label is built by foodRangeLabel from the saved egg, so the check follows
        // that function's own formatting.
        text("大致日期 · " + com.briteto.babylog.cloud.food.foodRangeLabel(egg))
    }

    @Test
    fun todaysDoseIsTickedAndUndoneThenThePlanGetsAReminderAndEnds() {
        val baby = onHome()
        // The notification permission is granted up front, before any reminder is turned on.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        node("home-add-supplement-plan").click()
        node("supplement-today")
        supplementsSettle()
        // A plan due today, as the plan editor saves it.
        val zone = ZoneId.systemDefault()
        val created = Instant.now()
        // anchorDate is today in the system zone and effectiveIsNow is true, so the check-in below
        // has a dose due today.
        model.freeSupplements.save(null, SupplementDraft(name = "维生素D", amount = 1.0, anchorDate = LocalDate.now(zone), effectiveAt = Instant.now(), zoneId = zone.id, effectiveIsNow = true))
        settle { model.freeSupplements.state.value.metadata?.current?.size == 1 }
        supplementsSettle()
        val plan = model.freeSupplements.state.value.metadata!!.current.single()

        node("supplement-check-${plan.id}").click()
        // Ticking the plan writes a medication event; the next line's single() needs it to be the
        // baby's only server event.
        settle { serverEvents(baby).any { it.str("type") == "medication" } }
        val dose = serverEvents(baby).single().str("id")!!
        supplementsSettle()
        node("supplement-undo").click()
        // Undo keeps the dose row and only sets its deleted_at.
        settle { serverEvents(baby).single { it.str("id") == dose }.str("deleted_at") != null }
        supplementsSettle()

        node("choice-plans").click()
        node("supplement-reminder-${plan.id}").click()
        // Waits first for the model's reminder, then for the switch to show it enabled.
        settle { model.freeSupplements.reminder(plan).enabled }
        settle { find("supplement-reminder-${plan.id}")?.enabled() == true }
        // The end takes effect at the server's time, read to the second, and must fall after the plan's start.
        settle { Instant.now().isAfter(created.plusSeconds(1)) }
        node("supplement-plan-menu-${plan.id}").click()
        text("结束计划").click()
        text("结束").click()
        // Ending the plan sets deleted_at on its regular_medications row, read under the store's
        // lock like every other store access here.
        settle { synchronized(server.store) { server.store.rows("regular_medications").single().str("deleted_at") } != null }
        settle { find("supplement-plan-${plan.id}") == null }
        // The ended plan is gone from the model's current plans as well as from the screen.
        assertFalse(model.freeSupplements.state.value.metadata!!.current.any { it.id == plan.id })
    }
}
