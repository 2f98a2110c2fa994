/*
 * Checks baseline completion against SignedInCloud. BabyBaseline builds a batch of a birth
 * measurement, a recent measurement and one past milestone. The batch is kept in the app's
 * baselineRequests store under a scope of environment, identity and baby, then replayed item by
 * item through createOrConfirm, with the store rewritten after each result. Sending an item again
 * must confirm its row rather than add one, and BabyBaseline.progress must then count all three
 * parts as recorded.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.SignedInCloud
import com.briteto.babylog.stubs.str
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Baseline completion: the batch is kept on the device, then each item is created or confirmed. */
@RunWith(RobolectricTestRunner::class)
class BaselineJobTest {
    private val cloud = SignedInCloud()

    @After
    fun close() = cloud.close()

    @Test
    fun birthAndRecentMeasurementsAndAPastMilestoneAreFilledIn() = runBlocking {
        val today = LocalDate.now()
        // Born four months ago, so milestoneCandidates has a past milestone for first() to take.
        val babyId = cloud.seedBaby(birthDate = today.minusMonths(4).toString())
        val baby = cloud.repository.state.value.babies.single()
        val milestone = BabyBaseline.milestoneCandidates(baby, emptyList(), today = today).first()
        val batch = BabyBaseline.batch(
            baby, BaselineMeasurementDraft("3.3", "50"), BaselineMeasurementDraft("6.4", "61"), today.minusDays(2),
            listOf(milestone), hasBirthMeasurement = false, today = today,
        )
        val store = cloud.app.baselineRequests
        val scope = BaselineBatchScope(cloud.config.environmentId, cloud.gateway.identity()!!, babyId)
        store.write(scope, batch)

        var current = store.read(scope)!!
        // The store is rewritten after each result, so an interruption leaves only the items still
        // unsent as remaining.
        for (item in current.remaining) {
            assertTrue(cloud.repository.createOrConfirm(item.draft, item.id))
            current = current.recordCreationResult(item.id, true, null)
            store.write(scope, current)
        }
        assertTrue(store.read(scope)!!.complete)
        // Submitting an item again after an interruption confirms it instead of adding it twice.
        assertTrue(cloud.repository.createOrConfirm(batch.items.first().draft, batch.items.first().id))
        // Three rows, one for each batch item; the repeated send added none.
        assertEquals(3, cloud.rows("baby_events").count { it.str("baby_id") == babyId })

        val progress = BabyBaseline.progress(baby, cloud.repository.state.value.events, hasPlans = false, complete = true, today = today)
        assertTrue(progress.hasBirthMeasurement && progress.recentMeasurement && progress.milestoneRecorded)
    }
}
