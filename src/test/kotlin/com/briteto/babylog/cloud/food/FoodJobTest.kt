/*
 * Runs one solid-food scenario in order against a signed-in stub cloud, each step reusing the meal
 * made by the first. Every controller call is followed by idle(), and results are checked in the
 * repository's in-memory events and in the stub's stored rows.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.SignedInCloud
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The solid-food workspace's work, through the controller the view model builds. */
@RunWith(RobolectricTestRunner::class)
class FoodJobTest {
    private val cloud = SignedInCloud()
    /**
     * The acknowledgement store takes the app and environment id. The test later builds a second
     * store with the same arguments, so the check reads what was saved rather than asking the
     * controller.
     */
    private val food = FoodController(cloud.auth, cloud.repository, cloud.scope, FoodAcknowledgementStore(cloud.app, cloud.config.environmentId))

    @After
    fun close() = cloud.close()

    /**
     * Controller work runs on the cloud scope. Waiting until loading is false and a baby id is set
     * lets the next assertion read settled state, and it also covers the first load.
     */
    private fun idle() = cloud.await { food.state.value.takeIf { !it.loading && it.babyId != null } }

    /**
     * Fetches the current copy of an event by id after each edit. single() throws if the id is
     * missing or repeated.
     */
    private fun meal(id: String) = cloud.repository.state.value.events.single { it.id == id }

    @Test
    fun foodsAreTriedObservedLinkedAndStaged() {
        // A seven-month-old baby with shared_settings_revision 0, so the last step can check that
        // the profile save raises it to 1.
        val babyId = cloud.seedBaby(birthDate = LocalDate.now().minusMonths(7).toString(), extra = buildJsonObject { put("shared_settings_revision", 0) })
        food.load()
        idle()
        val carrot = SolidFoodCatalog.search("胡萝卜").first()
        val pumpkin = SolidFoodCatalog.search("南瓜").first()

        // A suggested food tried for the first time is watched for the next three days.
        food.saveSuggestionTrial(carrot)
        idle()
        // The trial must have made exactly one feeding event; its id is the meal used below.
        val mealId = cloud.repository.state.value.events.single { it.type == "feeding" }.id
        val archive = foodArchive(food.visibleEvents(cloud.repository.state.value), babyId, Instant.now())
        assertEquals(FoodStatus.WATCHING, archive.foods.single().status)

        food.addDish(meal(mealId), pumpkin)
        idle()
        assertEquals(listOf(carrot.name, pumpkin.name), meal(mealId).data.foodItems().map { it.text("name") })
        // Removes the last item, pumpkin, from a freshly read copy of the meal.
        food.removeDish(meal(mealId), meal(mealId).data.foodItems().last())
        idle()
        // Reads feeding_data from the stored row, so the removal is checked as saved, not only in
        // local state.
        assertEquals(listOf(carrot.name), ((cloud.row("baby_events", mealId)!!["feeding_data"] as JsonObject).foodItems()).map { it.text("name") })

        // A rash the next morning is linked to that meal, and its notice is acknowledged here only.
        val rashId = UUID.randomUUID().toString()
        assertTrue(runBlocking {
            // create is suspending and returns whether it succeeded. The symptom is dated a minute
            // ago and given a known id so it can be found and linked.
            cloud.repository.create(CoreEventDraft("symptom", Instant.now().minusSeconds(60), buildJsonObject { put("symptom_type", "rash") }), rashId)
        })
        food.linkSymptom(cloud.repository.state.value.events.single { it.id == rashId }, mealId)
        idle()
        assertEquals(mealId, cloud.row("baby_events", rashId)!!.str("related_event_id"))
        food.acknowledge(listOf(rashId))
        assertEquals(setOf(rashId), FoodAcknowledgementStore(cloud.app, cloud.config.environmentId).load(food.currentScope()!!))

        // The patch sets a start date five days back and the texture stage "mash", with both edit
        // flags on.
        food.saveProfile(food.state.value.profile!!, foodProfilePatch(food.state.value.profile!!.raw, LocalDate.now().minusDays(5).toString(), "mash", LocalDate.now(), editStart = true, editTexture = true))
        idle()
        assertEquals("mash", cloud.row("babies", babyId)!!.str("solid_food_texture_stage"))
        // The revision column reads back as the string "1", one above the seeded 0.
        assertEquals("1", cloud.row("babies", babyId)!!.str("shared_settings_revision"))
    }
}
