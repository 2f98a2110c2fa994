/*
 * Runs each record editor's save path against a signed-in stub cloud. A patch helper builds the
 * event data, a CoreEventDraft carries it, the repository creates or edits the event, and the
 * stored server row is read back. create asserts the repository accepted the draft and returns
 * that event from the repository's state. stored reads the type's data column from the baby_events
 * row. Each test seeds a baby first, and the cloud is closed after each test.
 */
package com.briteto.babylog.cloud.records

import com.briteto.babylog.cloud.SignedInCloud
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.healthJaundiceAreas
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.validateGrowthData
import com.briteto.babylog.cloud.model.validateHealthData
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each editor's save path: its patch, the draft it builds and the repository's create or edit. */
@RunWith(RobolectricTestRunner::class)
class RecordJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own cloud.
     */
    private val cloud = SignedInCloud()
    private val zone = ZoneId.systemDefault()
    /**
     * A fixed past time, cut to whole seconds, used as the timestamp of new events.
     */
    private val earlier = Instant.now().minus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)

    @After
    fun close() = cloud.close()

    /**
     * The caller may supply the id so that a nursing feed can take the id its timer reserved.
     * single fails if the event is missing from state or appears twice.
     */
    private fun create(draft: CoreEventDraft, id: String = UUID.randomUUID().toString()): CloudEvent = runBlocking {
        assertTrue(cloud.repository.create(draft, id))
        cloud.repository.state.value.events.single { it.id == id }
    }

    /**
     * The column is the event type plus _data, so a feeding event is read from feeding_data.
     */
    private fun stored(event: CloudEvent): JsonObject = cloud.row("baby_events", event.id)!!["${event.type}_data"] as JsonObject

    @Test
    fun aFeedIsRecordedThenEditedWithOnlyTheChangedAmount() {
        cloud.seedBaby()
        val feed = create(CoreEventDraft("feeding", earlier, milkPatch(buildJsonObject { }, "formula", "120", "", null, Instant.now())))
        assertEquals("120", stored(feed).text("amount_ml"))

        // Because the patch is built against the stored data, it holds only the field that
        // changed.
        val patch = milkPatch(feed.data, "formula", "150", "", null, Instant.now())
        assertEquals(setOf("amount_ml"), patch.keys)
        // The edit keeps the original timestamp. The untouched feed_type survives, and the row's
        // version reads 2 afterwards.
        assertTrue(runBlocking { cloud.repository.edit(feed, CoreEventDraft("feeding", feed.timestamp, patch)) })
        assertEquals("150", stored(feed).text("amount_ml"))
        assertEquals("formula", stored(feed).text("feed_type"))
        assertEquals("2", cloud.row("baby_events", feed.id)!!.str("version"))
    }

    @Test
    fun aFinishedNursingTimerIsSavedAsItsFeedAndThenCleared() {
        val baby = cloud.seedBaby()
        // The timer is keyed by user, baby and the identity's generation.
        val scope = NursingTimerScope(cloud.userId, baby, cloud.gateway.identity()!!.generation)
        val started = Instant.now().minus(15, ChronoUnit.MINUTES)
        val timer = NursingTimerState(startedAt = started, runningSince = started, side = NursingSide.LEFT)
        // saveTimer takes the previous state (null when there is none) and the new state, and
        // reports whether it was stored.
        assertTrue(cloud.repository.saveTimer(scope, null, timer))

        // Finishing freezes the stored timer first, so a failed save leaves it paused, not running.
        val completed = prepareCompletedNursingTimer(cloud.repository.loadTimer(scope)!!, Instant.now())
        assertTrue(cloud.repository.saveTimer(scope, timer, completed.paused))
        // With a timer present, the timer's eventId is chosen over the fresh UUID, as the check on
        // feed.id shows.
        val id = recordEditorEventId("feeding", null, timer, UUID.randomUUID().toString())
        val feed = create(completed.draft, id)
        assertEquals(timer.eventId, feed.id)
        assertEquals("15", stored(feed).text("duration_min"))
        assertEquals("left", (stored(feed)["nursing_details"] as JsonObject).text("last_side"))

        // Given a successful save, the stored timer is cleared, and loadTimer then finds nothing
        // for the scope.
        val cleared = completeNursingTimerSave(true, completed.draft, id, null, NursingTimerSaveTarget(scope, completed.paused), cloud.app.nursingTimerStore) { scope }
        assertTrue(cleared)
        assertNull(cloud.repository.loadTimer(scope))
    }

    @Test
    fun waterSolidFoodAndAMedicationAreRecorded() {
        cloud.seedBaby()
        // Water is stored as a feeding, and editorKind tells it apart. The amount 90 comes back as
        // 90.0.
        val water = create(CoreEventDraft("feeding", earlier, additionalRecordPatch("water", buildJsonObject { }, "90", "", "", "", emptyList())))
        assertEquals("water", water.editorKind())
        assertEquals("90.0", stored(water).text("water_ml"))

        // Adding the first search hit to an empty list gives a single food item, whose name is
        // stored.
        val carrot = SolidFoodCatalog.search("胡萝卜").first()
        val foods = SolidFoodCatalog.add(emptyList(), carrot)
        val solid = create(CoreEventDraft("feeding", earlier, additionalRecordPatch("solid", buildJsonObject { }, "", "半碗", "", "", foods)))
        assertEquals("solid", solid.editorKind())
        assertEquals(carrot.name, ((stored(solid)["food_items"] as JsonArray).single() as JsonObject).text("name"))

        val drops = create(CoreEventDraft("medication", earlier, additionalRecordPatch("medication", buildJsonObject { }, "2", "", "维生素D", "滴", emptyList())))
        // The unit label passed in is stored as the code drop, while the medicine name is kept as
        // typed.
        assertEquals("drop", stored(drops).text("unit"))
        assertEquals("维生素D", stored(drops).text("name"))
    }

    @Test
    fun temperatureJaundiceAndACustomEntryAreRecorded() {
        cloud.seedBaby()
        // Each patch is validated before saving, so invalid input fails here rather than at
        // create.
        fun health(type: String, fields: Map<String, String>, areas: Set<String>? = null): CloudEvent {
            val patch = healthRecordPatch(type, buildJsonObject { }, fields, areas)
            validateHealthData(type, patch, null)
            return create(CoreEventDraft(type, earlier, patch))
        }
        val temperature = health("temperature", mapOf("celsius" to "38.2", "measure_method" to "ear"))
        assertEquals("38.2", stored(temperature).text("celsius"))

        // The first entry of healthJaundiceAreas supplies the area key that is passed as the
        // observed area.
        val jaundice = health("symptom", mapOf("symptom_type" to "jaundice", "bilirubin_value" to "", "bilirubin_unit" to "mg/dL"),
            setOf(healthJaundiceAreas.first().first))
        // A new jaundice record without a value keeps no unit and is marked as observed by eye.
        assertEquals("visual", stored(jaundice).text("measurement_method"))
        assertNull(stored(jaundice).text("bilirubin_unit"))
        // A value added on an edit is stored with the unit the form shows.
        val edit = healthRecordPatch("symptom", jaundice.data, mapOf("symptom_type" to "jaundice", "bilirubin_value" to "12", "bilirubin_unit" to ""))
        assertTrue(runBlocking { cloud.repository.edit(jaundice, CoreEventDraft("symptom", jaundice.timestamp, edit)) })
        assertEquals("mg/dL", stored(jaundice).text("bilirubin_unit"))

        val custom = health("custom", mapOf("title" to "洗澡", "value" to "10分钟"))
        assertEquals("洗澡", stored(custom).text("title"))
    }

    @Test
    fun aMeasurementAVaccineAndAMilestoneAreRecorded() {
        cloud.seedBaby()
        // The patch is merged onto empty data for validation. The timestamp comes from the date
        // text, and date_known counts as true unless it is given as "false".
        fun growth(type: String, fields: Map<String, String>, date: String): CloudEvent {
            val patch = growthRecordPatch(type, buildJsonObject { }, fields)
            validateGrowthData(type, mergeCloudJson(buildJsonObject { }, patch), null)
            val at = growthRecordTimestamp(date, fields["date_known"] != "false", null, Instant.now(), zone)
            return create(CoreEventDraft(type, at, growthEditorSaveData(null, null, patch)))
        }
        val today = Instant.now().atZone(zone).toLocalDate()
        val measurement = growth("measurement", mapOf("weight_kg" to "7.4", "height_cm" to "66", "measurement_source" to "home"), today.toString())
        assertEquals("7.4", stored(measurement).text("weight_kg"))
        // A known date is stored as the start of that day in the system zone.
        assertEquals(today.atStartOfDay(zone).toInstant(), measurement.timestamp)

        val vaccine = growth("vaccine", mapOf("name" to "乙肝疫苗", "catalog_vaccine_id" to "hepb", "dose_number" to "2"), today.minusDays(3).toString())
        assertEquals("2", stored(vaccine).text("dose_number"))

        // A title that names a preset links the milestone to it.
        val milestone = growth("milestone", mapOf("title" to "第一次翻身", "date_known" to "false"), "")
        assertEquals("gross-roll-over", stored(milestone).text("milestone_preset_id"))
        assertEquals("false", stored(milestone).text("date_known"))
    }
}
