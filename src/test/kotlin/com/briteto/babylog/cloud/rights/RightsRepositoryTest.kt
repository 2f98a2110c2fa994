/*
 * Exercises RightsRepository's structured export, baby deletion, local cache clearing and account
 * deletion tickets against a StubCloud whose in-memory server store the tests seed and inspect
 * directly. Each test signs in through the stub. It then builds a repository from an
 * AuthCloudGateway over that session, the app's rights lifecycle, and a ticket store keyed by
 * environment id. Checks cover both the returned receipt and the server rows, with expected
 * refusals read from RightsException.failure. The coroutine scope and the cloud are torn down
 * after each test.
 */
package com.briteto.babylog.cloud.rights

import com.briteto.babylog.RightsLifecycleImpl
import com.briteto.babylog.cloud.StubCloud
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.cloud.offline.OfflineScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rights repository over the app's gateway kind, its rights lifecycle and its deletion-ticket store. */
@RunWith(RobolectricTestRunner::class)
class RightsRepositoryTest {
    private val cloud = StubCloud()
    /**
     * With a SupervisorJob, a failing child does not cancel its siblings. The scope is handed to
     * each CloudRepository and cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob())

    @After
    fun stop() {
        scope.cancel()
        cloud.close()
    }

    /** What the document picker hands the export: bytes kept in memory, and whether it was aborted. */
    private class Document(private val onOpen: () -> Unit = {}) : ExportDestination {
        val bytes = ByteArrayOutputStream()
        var aborted = false
        override fun open() = bytes.also { onOpen() }
        override fun abort() {
            aborted = true
        }
    }

    private fun rights(auth: AuthRepository) = RightsRepository(
        AuthCloudGateway(auth),
        RightsLifecycleImpl(cloud.app),
        PreferencesDeletionTicketStore(cloud.app, cloud.config.environmentId),
    )

    /**
     * The export stages its copy under the app cache directory, and the tests expect this
     * directory to be empty afterwards.
     */
    private val staging get() = File(cloud.app.cacheDir, "rights-export-test")

    /**
     * Inserts under the store's lock and returns the new baby's id for later seeds.
     */
    private fun seedBaby(owner: String): String = synchronized(cloud.server.store) {
        UUID.randomUUID().toString().also { id ->
            cloud.server.store.insert("babies", buildJsonObject {
                put("id", id)
                put("user_id", owner)
                put("name", "小米")
                put("birth_date", "2024-01-01")
                put("created_at", Instant.now().toString())
                put("updated_at", Instant.now().toString())
            })
        }
    }

    private fun seedMember(babyId: String, userId: String, role: String) = synchronized(cloud.server.store) {
        cloud.server.store.insert("baby_members", buildJsonObject {
            put("baby_id", babyId)
            put("user_id", userId)
            put("role", role)
            put("relationship", "")
            put("joined_at", Instant.now().toString())
        })
    }

    /**
     * Rows are dated an hour back. With deleted set, deleted_at carries that time and the row is
     * not counted among live events. Otherwise deleted_at is an explicit null.
     */
    private fun seedEvent(babyId: String, recordedBy: String, deleted: Boolean = false) = synchronized(cloud.server.store) {
        val at = Instant.now().minusSeconds(3600).toString()
        cloud.server.store.insert("baby_events", buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("baby_id", babyId)
            put("type", "diaper")
            put("timestamp", at)
            put("created_at", at)
            put("updated_at", at)
            put("version", 1)
            put("recorded_by_user_id", recordedBy)
            put("updated_by_user_id", recordedBy)
            put("deleted_at", if (deleted) JsonPrimitive(at) else JsonNull)
            put("diaper_data", buildJsonObject { put("diaper_type", "pee") })
        })
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so a call that succeeds fails
     * the test. A RightsException with another failure fails the equality check.
     */
    private suspend fun refused(failure: RightsFailure, action: suspend () -> Unit) {
        try {
            action()
            fail("expected $failure")
        } catch (error: RightsException) {
            assertEquals(failure, error.failure)
        }
    }

    /** Job 43: the export reads every live event page by page into the chosen document, then records itself. */
    @Test
    fun exportPagesEveryLiveEventIntoTheDocument() = runBlocking {
        val auth = cloud.signIn("+8613800000001")
        val owner = AuthCloudGateway(auth).identity()!!
        val babyId = seedBaby(owner.userId)
        // 230 live rows plus one deleted row: the receipt and the document both hold only the 230
        // live ones.
        repeat(230) { seedEvent(babyId, owner.userId) }
        seedEvent(babyId, owner.userId, deleted = true)
        val document = Document()

        val receipt = rights(auth).exportStructured(babyId, staging, document, owner)
        assertEquals(230, receipt.eventCount)
        val exported = Json.parseToJsonElement(document.bytes.toString(Charsets.UTF_8)).jsonObject
        assertEquals("babylog-android-structured-v1", exported.getValue("format").jsonPrimitive.content)
        assertEquals(babyId, exported.getValue("baby").jsonObject.getValue("id").jsonPrimitive.content)
        val ids = exported.getValue("events").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content }
        // Ids are unique and already in ascending order, so events are written sorted by id.
        assertEquals(230, ids.toSet().size)
        assertEquals(ids.sorted(), ids)
        // The receipt's byte count equals what reached the document.
        assertEquals(receipt.byteCount, document.bytes.size().toLong())
        assertFalse(document.aborted)
        // The staged copy is gone, and the family's activity log tells of the export.
        assertTrue(staging.listFiles().orEmpty().isEmpty())
        assertTrue(cloud.server.store.rows("baby_activity_logs").any { it["action"] == JsonPrimitive("data_exported") })
    }

    /** A change of the records while the export runs stops it and removes the document; a caregiver can't export. */
    @Test
    fun exportStopsWhenRecordsChangeAndRefusesACaregiver() = runBlocking {
        val auth = cloud.signIn("+8613800000001")
        val owner = AuthCloudGateway(auth).identity()!!
        val babyId = seedBaby(owner.userId)
        repeat(3) { seedEvent(babyId, owner.userId) }
        // Opening this document inserts a new event, so the records change while the export runs.
        // The export must then abort and leave nothing staged.
        val changing = Document { seedEvent(babyId, owner.userId) }
        refused(RightsFailure.CHANGED_DURING_EXPORT) { rights(auth).exportStructured(babyId, staging, changing, owner) }
        assertTrue(changing.aborted)
        assertTrue(staging.listFiles().orEmpty().isEmpty())

        val caregiverAuth = cloud.signIn("+8613800000002")
        val caregiver = AuthCloudGateway(caregiverAuth).identity()!!
        seedMember(babyId, caregiver.userId, "caregiver")
        val refusedDocument = Document()
        // A caregiver is refused, yet the document is still aborted and gets no bytes.
        refused(RightsFailure.FORBIDDEN) { rights(caregiverAuth).exportStructured(babyId, staging, refusedDocument, caregiver) }
        assertTrue(refusedDocument.aborted)
        assertEquals(0, refusedDocument.bytes.size())
    }

    /** Job 45: only the owner deletes a baby; the deletion runs behind the repository's rights barrier, which then drops the baby locally. */
    @Test
    fun ownerDeletesTheBabyBehindTheRightsBarrier() = runBlocking {
        val auth = cloud.signIn("+8613800000001")
        val owner = AuthCloudGateway(auth).identity()!!
        val babyId = seedBaby(owner.userId)
        val caregiverAuth = cloud.signIn("+8613800000002")
        val caregiver = AuthCloudGateway(caregiverAuth).identity()!!
        seedMember(babyId, caregiver.userId, "caregiver")
        refused(RightsFailure.FORBIDDEN) { rights(caregiverAuth).deleteBaby(babyId, caregiver) }

        // The records repository shares the app database, timer store and consent with the rights
        // side, and loads the owner's single baby.
        val records = CloudRepository(AuthCloudGateway(auth), RoomCloudCache(cloud.app.database), cloud.config.environmentId, cloud.app.nursingTimerStore, cloud.app.privacyConsent, scope)
        records.loadBabies()
        assertEquals(listOf(babyId), records.state.value.babies.map { it.id })
        // The deletion runs inside withRightsBarrier, given the owner, the baby and the current
        // pending count. Once the call returns, the server row is gone and the baby is dropped
        // from local state.
        val receipt = records.withRightsBarrier(owner, babyId, records.pendingCount()) { rights(auth).deleteBaby(babyId, owner) }
        assertTrue(receipt.cleanupComplete)
        assertNull(cloud.server.store.first("babies") { it["id"] == JsonPrimitive(babyId) })
        assertTrue(records.state.value.babies.isEmpty())
        // Once deleted, a second request finds nothing to delete.
        refused(RightsFailure.FORBIDDEN) { rights(auth).deleteBaby(babyId, owner) }
    }

    /**
     * Job 44: with no write pending, clearing the cache drops the account's downloaded copy and
     * keeps the cloud's; a stale session's request clears nothing.
     */
    @Test
    fun clearingTheCacheDropsOnlyTheLocalCopy() = runBlocking {
        var offline = false
        // Wraps the stub transport so that a flag can make every call fail with IOException.
        val network = object : HttpTransport {
            override suspend fun execute(call: HttpCall): HttpReply =
                if (offline) throw IOException("offline") else cloud.transport.execute(call)
        }
        val auth = cloud.signIn("+8613800000001", network)
        val account = AuthCloudGateway(auth).identity()!!
        val babyId = seedBaby(account.userId)
        seedEvent(babyId, account.userId)
        val cache = RoomCloudCache(cloud.app.database)
        val records = CloudRepository(AuthCloudGateway(auth), cache, cloud.config.environmentId, cloud.app.nursingTimerStore, cloud.app.privacyConsent, scope)
        records.loadBabies()
        val cached = OfflineScope(cloud.config.environmentId, account.userId, babyId)
        assertEquals(1, cache.load(cached).events.size)
        assertEquals(0, records.pendingCount())

        // An identity with a different sessionId clears nothing, and the cached event stays.
        records.clearConfirmedCache(account.copy(sessionId = "another"))
        assertEquals(1, cache.load(cached).events.size)
        // Offline, the cleared copy can't be read again, which shows it is gone.
        offline = true
        records.clearConfirmedCache(account)
        assertTrue(cache.load(cached).events.isEmpty())
        // The cached account entry is removed too, while the server still holds its one event.
        assertNull(cache.account(cloud.config.environmentId, account.userId))
        assertEquals(1, cloud.server.store.rows("baby_events").count { it["baby_id"] == JsonPrimitive(babyId) })
    }

    /** Job 46: an accepted request leaves a ticket bound to its account; refreshing it follows the server's status. */
    @Test
    fun accountDeletionTicketFollowsTheServerStatus() = runBlocking {
        val auth = cloud.signIn("+8613800000001")
        val account = AuthCloudGateway(auth).identity()!!
        val repository = rights(auth)
        // The request is bound to the expected identity. The receipt carries a REQUESTED ticket,
        // which is also saved for that account.
        val receipt = repository.requestAccountDeletion("0.7.1", expectedIdentity = account)
        assertEquals(AccountDeletionStatus.REQUESTED, receipt.ticket.status)
        assertTrue(receipt.ticketSaved)
        assertEquals(receipt.ticket, repository.savedDeletionTicket(account))

        // Updates the account's deletion request row on the server, setting completed_at only for
        // a completed status and null otherwise.
        fun serverStatus(status: String, completed: Boolean = false) = synchronized(cloud.server.store) {
            val row = cloud.server.store.first("account_deletion_requests") { it["user_id"] == JsonPrimitive(account.userId) }!!
            cloud.server.store.update("account_deletion_requests", row, mapOf(
                "status" to JsonPrimitive(status),
                "completed_at" to if (completed) JsonPrimitive(Instant.now().toString()) else JsonNull,
            ))
        }
        serverStatus("processing")
        // Each refresh maps the server's status string onto AccountDeletionStatus. The completed
        // ticket replaces the saved one.
        assertEquals(AccountDeletionStatus.PROCESSING, repository.refreshAccountDeletion(receipt.ticket.id, account).status)
        serverStatus("completed", completed = true)
        val completed = repository.refreshAccountDeletion(receipt.ticket.id, account)
        assertEquals(AccountDeletionStatus.COMPLETED, completed.status)
        assertEquals(completed, repository.savedDeletionTicket(account))

        // The ticket is this account's: another one on the device neither sees nor refreshes it.
        val otherAuth = cloud.signIn("+8613800000002")
        val other = AuthCloudGateway(otherAuth).identity()!!
        val otherRights = rights(otherAuth)
        // A second account sees no saved ticket, and refreshing the first account's ticket is
        // refused.
        assertNull(otherRights.savedDeletionTicket(other))
        refused(RightsFailure.FORBIDDEN) { otherRights.refreshAccountDeletion(receipt.ticket.id, other) }
    }
}
