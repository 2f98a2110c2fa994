/*
 * Exercises CloudRepository against StubServer. It covers writes and restores, offline queueing
 * and replay, version conflicts and how they are resolved, read-back failures, paging, cached
 * start-up, loss of a baby, the rights barrier, and the nursing timer's compare-and-set. A session
 * is restored in @Before, then each test seeds server rows directly under the store's lock, drives
 * the repository, and compares its state with the server rows. The Network wrapper drops chosen
 * calls with an IOException or changes the server just after a reply. Every repository() shares
 * the auth, the cache over the app's database and one scope, so a new one sees the last one's
 * outbox.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AesGcmCredentialCipher
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.EncryptedCredentialStore
import com.briteto.babylog.cloud.auth.StoredCredentials
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.network.HttpReply
import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.cloud.network.KtorHttpTransport
import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.cloud.offline.OfflineScope
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.stubs.StubServer
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The repository joined as the app joins it (AuthCloudGateway over AuthRepository, RoomCloudCache
 * over the app's database, the app's cloud setting pointed at the stand-in backend). Phone sign-in
 * can't run while its patterns are blank, and the app's own store refuses the blank environment id,
 * so each test starts from a session that the server issued and an encrypted store of the app's kind
 * holds.
 */
@RunWith(RobolectricTestRunner::class)
class CloudRepositoryTest {
    /** The app's transport, which can lose the network for the calls that [failing] picks. */
    private class Network(private val inner: KtorHttpTransport) : HttpTransport {
        /**
         * Checked before each call. When it returns true the call never reaches the server, as if
         * the device were offline.
         */
        var failing: (HttpCall) -> Boolean = { false }
        /**
         * Runs after the server has answered and before the reply reaches the caller, so a test
         * can change server rows between a save and its read-back.
         */
        var afterReply: (HttpCall) -> Unit = {}
        override suspend fun execute(call: HttpCall): HttpReply {
            if (failing(call)) throw IOException("offline")
            return inner.execute(call).also { afterReply(call) }
        }
    }

    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    /**
     * The properties must be set before app.cloudConfig is read. stop() clears them so later tests
     * don't pick up this server.
     */
    private val config = run {
        System.setProperty("babylog.cloud.url", server.baseUrl)
        System.setProperty("babylog.cloud.key", "local-anon-key")
        app.cloudConfig
    }
    private val transport = KtorHttpTransport(config, CIO.create())
    /**
     * Auth runs over the same Network, so a predicate that matches every call also stops its
     * requests.
     */
    private val network = Network(transport)
    private val store = EncryptedCredentialStore(
        File(app.noBackupFilesDir, "cloud-session.enc"),
        AesGcmCredentialCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") },
        config.environmentId,
    )
    private val auth = AuthRepository(config, network, store)
    /**
     * One cache shared by every repository() in a test. This is how a rebuilt repository finds the
     * previous one's outbox, isolations and cached babies.
     */
    private val cache = RoomCloudCache(app.database)
    private val scope = CoroutineScope(SupervisorJob())
    private val repository = repository()
    private lateinit var userId: String
    private val identity get() = AuthCloudGateway(auth).identity()!!

    /**
     * Each call builds a new repository over the same auth, cache and scope, as an app restart
     * would.
     */
    private fun repository() =
        CloudRepository(AuthCloudGateway(auth), cache, config.environmentId, app.nursingTimerStore, app.privacyConsent, scope)

    @Before
    fun signIn() = runBlocking {
        userId = signInAs("+8613800000000")
    }

    @After
    fun stop() {
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        // The repository scope is cancelled first, so background work ends before the transport
        // and server close.
        scope.cancel()
        transport.close()
        server.close()
    }

    /**
     * The server issues the session and it is written to the encrypted file; restore() comes after
     * the write so auth loads this session.
     */
    private suspend fun signInAs(phone: String): String {
        val session = server.auth.signIn(phone)
        store.write(StoredCredentials(session.userId, session.accessToken, session.refreshToken, session.expiresAt))
        auth.restore()
        return session.userId
    }

    /**
     * The server answers on its own threads, so seeding holds the store's lock. The baby belongs
     * to owner, the signed-in user by default.
     */
    private fun seedBaby(owner: String = userId, name: String = "小米"): String = synchronized(server.store) {
        val id = UUID.randomUUID().toString()
        server.store.insert("babies", buildJsonObject {
            put("id", id)
            put("user_id", owner)
            put("name", name)
            put("birth_date", "2024-01-01")
            put("created_at", Instant.now().toString())
            put("updated_at", Instant.now().toString())
        })
        id
    }

    /**
     * A version-1 diaper event whose event, creation and update times are all at, recorded and
     * last updated by recordedBy. Notes and related event are JSON null.
     */
    private fun seedEvent(babyId: String, at: Instant, recordedBy: String = userId): String = synchronized(server.store) {
        val id = UUID.randomUUID().toString()
        server.store.insert("baby_events", buildJsonObject {
            put("id", id)
            put("baby_id", babyId)
            put("type", "diaper")
            put("timestamp", at.toString())
            put("created_at", at.toString())
            put("updated_at", at.toString())
            put("version", 1)
            put("recorded_by_user_id", recordedBy)
            put("updated_by_user_id", recordedBy)
            put("raw_text", "")
            put("source", "manual")
            put("notes", JsonNull)
            put("related_event_id", JsonNull)
            put("diaper_data", buildJsonObject { put("diaper_type", "pee") })
        })
        id
    }

    /** Another device's edit: the server row moves on to the next version. */
    private fun changeOnServer(eventId: String, diaperType: String) = synchronized(server.store) {
        // The version is read as text and bumped by one, so 1 becomes 2. A random updater makes it
        // another actor's change, not this account's.
        val row = server.store.first("baby_events") { it.text("id") == eventId }!!
        server.store.update("baby_events", row, mapOf(
            "version" to JsonPrimitive((row.text("version")!!.toLong()) + 1),
            "updated_at" to JsonPrimitive(Instant.now().toString()),
            "updated_by_user_id" to JsonPrimitive(UUID.randomUUID().toString()),
            "diaper_data" to buildJsonObject { put("diaper_type", diaperType) },
        ))
    }

    private fun serverRow(eventId: String): JsonObject? = synchronized(server.store) {
        server.store.first("baby_events") { it.text("id") == eventId }
    }

    /**
     * Defaults to an hour back. Edits pass the event's own timestamp, so only the diaper type
     * changes.
     */
    private fun diaper(type: String, at: Instant = Instant.now().minus(1, ChronoUnit.HOURS)) =
        CoreEventDraft("diaper", at.truncatedTo(ChronoUnit.SECONDS), buildJsonObject { put("diaper_type", type) })

    /**
     * single() fails the test if the id is missing from the current window or appears in it twice.
     */
    private fun event(id: String): CloudEvent = repository.state.value.events.single { it.id == id }

    @Test
    fun recordIsCreatedEditedDeletedAndRestored() = runBlocking {
        val baby = seedBaby()
        repository.loadBabies()
        // With one baby on the account, loading selects it.
        assertEquals(baby, repository.state.value.selectedBabyId)
        assertTrue(repository.state.value.canWrite)

        val id = UUID.randomUUID().toString()
        assertTrue(repository.create(diaper("pee"), id))
        // A new record starts at version 1, both locally and on the server.
        assertEquals(1L, event(id).version)
        assertEquals("1", serverRow(id)!!.text("version"))

        assertTrue(repository.edit(event(id), diaper("poop")))
        assertEquals("poop", event(id).data.text("diaper_type"))
        // Each confirmed write moves the server version up by one.
        assertEquals("2", serverRow(id)!!.text("version"))

        assertTrue(repository.delete(event(id)))
        assertTrue(repository.state.value.events.none { it.id == id })
        // Deleting keeps a tombstone in deletedEvents and sets deleted_at on the server row
        // instead of removing it.
        val tombstone = repository.state.value.deletedEvents.single { it.id == id }
        assertNotNull(serverRow(id)!!.text("deleted_at"))
        assertTrue(repository.canRestore(tombstone))

        assertTrue(repository.restore(tombstone))
        // Restoring is the fourth write: create 1, edit 2, delete 3, restore 4.
        assertEquals(4L, event(id).version)
        assertNull(serverRow(id)!!.text("deleted_at"))
        assertTrue(repository.state.value.deletedEvents.isEmpty())
    }

    @Test
    fun writeQueuedOfflineIsReplayedWhenTheNetworkReturns() = runBlocking {
        seedBaby()
        repository.loadBabies()
        // Every call fails, so create queues the write and still returns true.
        network.failing = { true }
        val id = UUID.randomUUID().toString()
        assertTrue(repository.create(diaper("both"), id))
        val queued = repository.state.value.pendingOperations.single()
        assertEquals(OfflineOperationState.QUEUED, queued.state)
        assertTrue(repository.state.value.offline)
        assertNull(serverRow(id))

        // The outbox outlives the repository: a new one over the same database still holds it.
        network.failing = { false }
        // restoreCachedBabies loads the cached account so the rebuilt repository counts its outbox
        // before retrying.
        val restarted = repository()
        restarted.restoreCachedBabies(force = true, warm = false)
        assertEquals(1, restarted.pendingCount())
        restarted.retryPending()
        assertTrue(restarted.state.value.pendingOperations.isEmpty())
        // The replay lands as version 1, updated by this account.
        assertEquals("1", serverRow(id)!!.text("version"))
        assertEquals(userId, serverRow(id)!!.text("updated_by_user_id"))
        assertEquals(0, restarted.pendingCount())
    }

    @Test
    fun offlineEditThatMeetsAServerChangeBecomesAConflictOnRetry() = runBlocking {
        val baby = seedBaby()
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val kept = seedEvent(baby, now.minusSeconds(300))
        val served = seedEvent(baby, now.minusSeconds(200))
        repository.loadBabies()
        network.failing = { true }
        // Both edits are queued offline against version 1, and then another actor moves both
        // server rows to version 2.
        for (id in listOf(kept, served)) assertTrue(repository.edit(event(id), diaper("both", event(id).timestamp)))
        for (id in listOf(kept, served)) changeOnServer(id, "poop")

        // The replay meets rows that moved on: whether the first send landed is not known yet.
        network.failing = { false }
        repository.retryPending()
        // After one replay, the outbox can't tell yet whether its own earlier send landed, so both
        // operations are UNKNOWN, not yet conflicts.
        assertTrue(repository.state.value.pendingOperations.all { it.state == OfflineOperationState.UNKNOWN })
        // Retrying finds the other change still there: a conflict with both versions to choose from.
        repository.retry()
        val pending = repository.state.value.pendingOperations.associateBy { it.eventId }
        // The second retry reads the rows, finds another actor's version 2, and marks each
        // operation a CONFLICT carrying that remote version.
        assertTrue(pending.values.all { it.state == OfflineOperationState.CONFLICT && it.remote?.version == 2L })

        // Keeping mine is sent against version 2, the one the user reviewed. It lands as version 3
        // with this edit's content.
        repository.resolveUsingMine(pending.getValue(kept).id, 2L)
        assertEquals("3", serverRow(kept)!!.text("version"))
        assertEquals("both", (serverRow(kept)!!["diaper_data"] as JsonObject).text("diaper_type"))
        // Taking the server's version drops the pending edit and shows the server's content
        // locally.
        repository.useServerVersion(pending.getValue(served).id)
        assertEquals("poop", event(served).data.text("diaper_type"))
        assertTrue(repository.state.value.pendingOperations.isEmpty())
    }

    @Test
    fun conflictIsResolvedByKeepingMineUsingTheServerOrDiscarding() = runBlocking {
        val baby = seedBaby()
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val kept = seedEvent(baby, now.minusSeconds(300))
        val served = seedEvent(baby, now.minusSeconds(200))
        val dropped = seedEvent(baby, now.minusSeconds(100))
        repository.loadBabies()
        for (id in listOf(kept, served, dropped)) {
            changeOnServer(id, "poop")
            // The edit meets version 2 on the server and stays in the outbox as a conflict.
            assertFalse(repository.edit(event(id), diaper("both", event(id).timestamp)))
            // An online edit that meets a newer version returns false and reports CONFLICT, yet
            // the edit stays queued for resolution.
            assertEquals(CloudFailure.CONFLICT, repository.state.value.error)
        }
        val pending = repository.state.value.pendingOperations.associateBy { it.eventId }
        assertTrue(pending.values.all { it.state == OfflineOperationState.CONFLICT && it.remote?.version == 2L })

        repository.resolveUsingMine(pending.getValue(kept).id, 2L)
        assertEquals("3", serverRow(kept)!!.text("version"))
        assertEquals("both", (serverRow(kept)!!["diaper_data"] as JsonObject).text("diaper_type"))

        repository.useServerVersion(pending.getValue(served).id)
        assertEquals(2L, event(served).version)
        assertEquals("poop", event(served).data.text("diaper_type"))

        // Discarding sends nothing, so the server row keeps version 2.
        repository.discardPending(pending.getValue(dropped).id)
        assertEquals("2", serverRow(dropped)!!.text("version"))
        assertTrue(repository.state.value.pendingOperations.isEmpty())
        // pendingCount agrees with the state's empty list.
        assertEquals(0, repository.pendingCount())
    }

    @Test
    fun keepingMineOverAVersionThatMovedAgainStaysAConflict() = runBlocking {
        val baby = seedBaby()
        val id = seedEvent(baby, Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS))
        repository.loadBabies()
        changeOnServer(id, "poop")
        assertFalse(repository.edit(event(id), diaper("both", event(id).timestamp)))
        val conflict = repository.state.value.pendingOperations.single()
        // Another change moves the server from 2 to 3 after the conflict was recorded.
        changeOnServer(id, "pee")
        // The user reviewed version 2; the server is at 3 now, so nothing is sent.
        repository.resolveUsingMine(conflict.id, 2L)
        assertEquals(CloudFailure.CONFLICT, repository.state.value.error)
        // The server stays at the other actor's version 3, and the operation remains a conflict to
        // review again.
        assertEquals("3", serverRow(id)!!.text("version"))
        assertEquals(OfflineOperationState.CONFLICT, repository.state.value.pendingOperations.single().state)
    }

    @Test
    fun retryConfirmsAWriteThatLandedBeforeItsReadBackFailed() = runBlocking {
        seedBaby()
        repository.loadBabies()
        // The save reaches the server, then the network drops before the row is read back.
        network.failing = { it.method == "GET" && it.path.contains("/rest/v1/baby_events") }
        val id = UUID.randomUUID().toString()
        assertTrue(repository.create(diaper("pee"), id))
        // The server already holds version 1, yet the write stays QUEUED because only the GET
        // read-back failed.
        assertEquals("1", serverRow(id)!!.text("version"))
        assertEquals(OfflineOperationState.QUEUED, repository.state.value.pendingOperations.single().state)

        network.failing = { false }
        // The replay's insert meets the row already there; the read-back shows this actor's
        // version 1 with the same content, so the write counts as done and nothing is sent twice.
        repository.retry()
        assertTrue(repository.state.value.pendingOperations.isEmpty())
        assertEquals("1", serverRow(id)!!.text("version"))
        // The retry sent no second insert: the server and the window both stay at version 1.
        assertEquals(1L, event(id).version)
    }

    @Test
    fun readBackThatNoLongerSeesTheRowIsolatesTheBaby() = runBlocking {
        // The baby belongs to another user, so this account reaches it only through the caregiver
        // membership inserted below.
        val owner = UUID.randomUUID().toString()
        val baby = seedBaby(owner = owner)
        synchronized(server.store) {
            server.store.insert("baby_members", buildJsonObject {
                put("baby_id", baby)
                put("user_id", userId)
                put("role", "caregiver")
            })
        }
        repository.loadBabies()
        assertEquals("caregiver", repository.state.value.role)
        // Access ends between the save and its read-back.
        network.afterReply = { call ->
            if (call.path.endsWith("save_android_baby_events_atomically")) synchronized(server.store) {
                server.store.rows("baby_members").removeAll { it.text("baby_id") == baby }
            }
        }
        assertFalse(repository.create(diaper("pee"), UUID.randomUUID().toString()))
        // A read-back that can't see the row isolates the baby: writing stops, verification is
        // required, and the cache records the isolation with reason readback.
        assertEquals(CloudFailure.FORBIDDEN, repository.state.value.error)
        assertTrue(repository.state.value.requiresVerification)
        assertFalse(repository.state.value.canWrite)
        assertEquals("readback", cache.isolations(config.environmentId, userId).single { it.babyId == baby }.reason)
    }

    @Test
    fun confirmedMutationNeedsTheNextVersionByThisActor() {
        val actor = UUID.randomUUID().toString()
        fun row(version: Long, by: String, deleted: Boolean = false) = CloudEvent(buildJsonObject {
            put("id", "00000000-0000-0000-0000-00000000000a")
            put("baby_id", "00000000-0000-0000-0000-00000000000b")
            put("type", "diaper")
            put("timestamp", "2025-01-01T08:00:00Z")
            put("updated_at", "2025-01-01T08:00:00Z")
            put("version", version)
            put("recorded_by_user_id", actor)
            put("updated_by_user_id", by)
            put("deleted_at", if (deleted) JsonPrimitive("2025-01-01T09:00:00Z") else JsonNull)
            put("diaper_data", buildJsonObject { put("diaper_type", "pee") })
        })
        val id = "00000000-0000-0000-0000-00000000000a"
        // An update sent against version 2 is confirmed only by version 3 from this actor.
        assertTrue(confirmedSharedMutation(id, 2, actor, "update", row(2, actor), row(3, actor)))
        // A version that skipped one, or another actor's change, is not this write.
        assertFalse(confirmedSharedMutation(id, 2, actor, "update", row(2, actor), row(4, actor)))
        assertFalse(confirmedSharedMutation(id, 2, actor, "update", row(2, actor), row(3, UUID.randomUUID().toString())))
        // A create has no base version; a version-1 row from this actor confirms it.
        assertTrue(confirmedSharedMutation(id, null, actor, "create", row(1, actor), row(1, actor)))
        // A delete sent against version 3 needs version 4 with deleted_at set; the version number
        // alone isn't enough.
        assertFalse(confirmedSharedMutation(id, 3, actor, "delete", null, row(4, actor)))
        assertTrue(confirmedSharedMutation(id, 3, actor, "delete", null, row(4, actor, deleted = true)))
    }

    @Test
    fun pagesWindowsAndFocus() = runBlocking {
        val baby = seedBaby()
        val start = Instant.now().minus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        // 150 events a minute apart, reversed so the ids run newest first, the order the
        // repository shows.
        val ids = (0 until 150).map { seedEvent(baby, start.plusSeconds(60L * it)) }.reversed()
        repository.loadBabies()
        val latest = repository.state.value
        // The first window holds the newest 100 and is numbered 1.
        assertEquals(ids.take(100), latest.events.map { it.id })
        assertTrue(latest.hasMore)
        assertEquals(1, latest.windowIndex)

        repository.loadNextPage()
        // The next page replaces the window with the other 50 rather than appending to it.
        assertEquals(ids.drop(100), repository.state.value.events.map { it.id })
        assertFalse(repository.state.value.hasMore)
        assertEquals(2, repository.state.value.windowIndex)

        repository.returnToLatestWindow()
        assertEquals(ids.take(100), repository.state.value.events.map { it.id })
        assertEquals(1, repository.state.value.windowIndex)

        // ids[120] lies in the second hundred, so the window moves to number 2 and starts at that
        // event, holding ids 120 to 149.
        val focused = repository.focusEventWindow(ids[120])
        assertEquals(ids[120], focused?.id)
        assertEquals(ids.drop(120), repository.state.value.events.map { it.id })
        assertEquals(2, repository.state.value.windowIndex)
    }

    @Test
    fun refreshChangesAppliesEditsAndTombstonesInTheWindow() = runBlocking {
        val baby = seedBaby()
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val edited = seedEvent(baby, now.minusSeconds(300))
        val removed = seedEvent(baby, now.minusSeconds(200))
        repository.loadBabies()
        changeOnServer(edited, "poop")
        synchronized(server.store) {
            val row = server.store.first("baby_events") { it.text("id") == removed }!!
            // A tombstone at version 2. Its updated_at is pushed past now so the row counts as
            // changed since the load.
            server.store.update("baby_events", row, mapOf(
                "version" to JsonPrimitive(2),
                "updated_at" to JsonPrimitive(Instant.now().plusSeconds(1).toString()),
                "deleted_at" to JsonPrimitive(Instant.now().toString()),
            ))
        }
        val added = seedEvent(baby, now.minusSeconds(100))
        synchronized(server.store) {
            val row = server.store.first("baby_events") { it.text("id") == added }!!
            // Seeded after the load and given a later updated_at, so only refreshChanges can bring
            // it into the window.
            server.store.update("baby_events", row, mapOf("updated_at" to JsonPrimitive(Instant.now().plusSeconds(2).toString())))
        }
        repository.refreshChanges()
        // Newest first: the added event from 100 seconds back, then the edited one from 300. The
        // tombstoned row has left the window.
        assertEquals(listOf(added, edited), repository.state.value.events.map { it.id })
        assertEquals("poop", event(edited).data.text("diaper_type"))
    }

    @Test
    fun cachedAccountIsShownBeforeTheServerAnswers() = runBlocking {
        val baby = seedBaby()
        val id = seedEvent(baby, Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS))
        repository.loadBabies()
        network.failing = { true }
        // With every call failing, anything the new repository shows comes from the cache.
        val restarted = repository()
        restarted.restoreCachedBabies(force = false, warm = true)
        assertEquals(listOf(baby), restarted.state.value.babies.map { it.id })
        assertEquals(baby, restarted.state.value.selectedBabyId)
        assertEquals(listOf(id), restarted.state.value.events.map { it.id })
        // warm = true shows the cached window while the state stays marked loading.
        assertTrue(restarted.state.value.loading)
        // Offline, the load fails and leaves the cached window in place.
        restarted.loadBabies()
        assertEquals(CloudFailure.NETWORK, restarted.state.value.error)
        assertEquals(listOf(id), restarted.state.value.events.map { it.id })
        assertFalse(restarted.state.value.loading)
    }

    @Test
    fun babyGoneFromTheAccountLosesOnlyItsCachedScope() = runBlocking {
        val first = seedBaby(name = "A")
        val second = seedBaby(name = "B")
        val removed = mutableListOf<String>()
        // Collects the ids passed to the callback; its first argument is ignored.
        repository.babyAccessRemoved = { _, ids -> removed += ids }
        seedEvent(first, Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS))
        seedEvent(second, Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.SECONDS))
        repository.loadBabies()
        // Selecting each baby in turn loads and caches its events, so both babies have a cached
        // scope.
        repository.selectBaby(second)
        repository.selectBaby(first)
        assertEquals(1, cache.load(OfflineScope(config.environmentId, userId, second)).events.size)

        // Deleting the baby row on the server takes the baby out of this account's accessible
        // list.
        synchronized(server.store) { server.store.rows("babies").removeAll { it.text("id") == second } }
        repository.loadBabies()
        assertEquals(listOf(second), removed)
        assertEquals(listOf(first), repository.state.value.babies.map { it.id })
        assertTrue(cache.load(OfflineScope(config.environmentId, userId, second)).events.isEmpty())
        assertEquals(1, cache.load(OfflineScope(config.environmentId, userId, first)).events.size)

        // A deleted baby goes the same way, and the selection with it.
        repository.forgetDeletedBaby(identity, first)
        assertNull(repository.state.value.selectedBabyId)
        assertTrue(cache.load(OfflineScope(config.environmentId, userId, first)).events.isEmpty())
        assertNull(cache.account(config.environmentId, userId)?.takeIf { first in it })
    }

    @Test
    fun rightsBarrierRunsOnlyOverTheConfirmedPendingCountThenDropsTheAccount() = runBlocking {
        seedBaby()
        repository.loadBabies()
        // Only the save fails, so auth and reads still work, and the create is queued.
        network.failing = { it.path.contains("save_android_baby_events_atomically") }
        assertTrue(repository.create(diaper("pee"), UUID.randomUUID().toString()))
        network.failing = { false }
        var ran = false
        // The user confirmed discarding no pending write, but one is queued now.
        val refused = runCatching { repository.withRightsBarrier(identity, null, 0) { ran = true } }
        // A count that doesn't match the outbox is refused with CONFLICT before the block runs.
        assertEquals(CloudFailure.CONFLICT, (refused.exceptionOrNull() as CloudException).failure)
        assertFalse(ran)

        // With the count matching the outbox, the block runs, and the account's pending writes,
        // cached account and babies are dropped.
        repository.withRightsBarrier(identity, null, 1) { ran = true }
        assertTrue(ran)
        assertEquals(0, cache.pendingCount(config.environmentId, userId))
        assertNull(cache.account(config.environmentId, userId))
        assertTrue(repository.state.value.babies.isEmpty())
    }

    @Test
    fun timerIsReplacedOnlyOverTheStoredOne() = runBlocking {
        val baby = seedBaby()
        repository.loadBabies()
        // The scope carries the identity's generation; a timer saved under one generation is not
        // found under the next.
        val timerScope = NursingTimerScope(userId, baby, identity.generation)
        val started = NursingTimerState(startedAt = Instant.now().minusSeconds(120), runningSince = Instant.now().minusSeconds(120))
        // saveTimer writes only when the expected timer matches the stored one; null expects that
        // no timer is stored.
        assertTrue(repository.saveTimer(timerScope, null, started))
        assertEquals(started, repository.loadTimer(timerScope))
        val paused = started.snapshot(Instant.now())
        // A writer that expected no timer, or another one, loses.
        assertFalse(repository.saveTimer(timerScope, null, paused))
        assertFalse(repository.saveTimer(timerScope, paused, paused))
        assertTrue(repository.saveTimer(timerScope, started, paused))
        assertEquals(paused, repository.loadTimer(timerScope))
        assertNull(repository.loadTimer(timerScope.copy(generation = timerScope.generation + 1)))
    }
}
