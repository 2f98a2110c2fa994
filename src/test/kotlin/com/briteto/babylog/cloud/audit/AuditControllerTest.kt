/*
 * Drives AuditController over a CloudRepository, joined as the view model joins them, against
 * StubCloud's server. Each account starts from a server-issued session. Each test signs in an
 * owner, builds a family through FamilyRepository, then reads the activity log or revision history
 * by waiting on the controller's StateFlows for a matching state. Every repository shares one
 * SupervisorJob scope and the app's Room database. Controllers run on the test's runBlocking
 * dispatcher under a Job of their own, so their work advances only while the test suspends, and
 * each test cancels that Job at the end.
 */
package com.briteto.babylog.cloud.audit

import com.briteto.babylog.cloud.StubCloud
import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.data.RoomCloudCache
import com.briteto.babylog.cloud.family.BabyProfileDraft
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CoreEventDraft
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The audit controller over the cloud repository, as the view model joins them. */
@RunWith(RobolectricTestRunner::class)
class AuditControllerTest {
    /**
     * A fresh StubCloud per test. Its signIn numbers the credential files, so two accounts signed
     * in within one test keep separate sessions.
     */
    private val cloud = StubCloud()
    /**
     * Shared by every CloudRepository the tests build. The SupervisorJob keeps one failed
     * background job from cancelling the others.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob())

    @After
    fun stop() {
        // Repository coroutines stop before the transport and server close, so nothing is left
        // running against a closed server.
        repositoryScope.cancel()
        cloud.close()
    }

    /**
     * The audit reads revalidate the session against the user endpoint, whose reply names the user
     * under a key that is blank in AuthRepository; the app reads it as malformed and reports lost
     * access. These tests start behind that blank: revalidation only checks that the session is
     * still the expected one.
     */
    private class BehindTheBlank(private val app: AuthCloudGateway) : CloudGateway by app {
        /**
         * Compares the gateway's current identity with the expected one and sends no request.
         * Every other CloudGateway call goes unchanged to the wrapped AuthCloudGateway.
         */
        override suspend fun revalidateIdentity(expected: CloudIdentity) {
            if (app.identity() != expected) throw AuthException(AuthFailure.SESSION_CHANGED)
        }
    }

    /**
     * Builds a repository over the app's database, timer store and consent. The default gateway
     * sits behind BehindTheBlank, while passing a bare AuthCloudGateway shows the app's own path.
     */
    private fun records(auth: AuthRepository, gateway: CloudGateway = BehindTheBlank(AuthCloudGateway(auth))) = CloudRepository(
        gateway, RoomCloudCache(cloud.app.database), cloud.config.environmentId,
        cloud.app.nursingTimerStore, cloud.app.privacyConsent, repositoryScope,
    )

    /**
     * Waits, for at most 10 seconds, until the state is for this baby, is not loading, and holds
     * rows or an error. An empty log with no error never matches, so this suits only reads that
     * return rows or fail.
     */
    private suspend fun AuditController.settled(babyId: String) = withTimeout(10_000) {
        activity.first { it.babyId == babyId && !it.loading && (it.rows.isNotEmpty() || it.error != null) }
    }

    /**
     * Dated 40 days before the run date. Both babies reuse it, and only the name changes.
     */
    private val draft = BabyProfileDraft("小米", LocalDate.now().minusDays(40))

    /**
     * Job 37 and the revision history of job 24; switching babies (job 15) binds the log to the
     * newly selected one.
     */
    @Test
    fun activityAndRevisionsFollowTheSelectedBaby() = runBlocking {
        val ownerAuth = cloud.signIn("+8613800000001")
        val family = FamilyRepository(ownerAuth)
        val first = family.createBaby(draft)
        val second = family.createBaby(draft.copy(name = "大米"))
        // The invite, the join and the role change below each add a row to the first baby's
        // activity log.
        val invite = family.createInvite(first, FamilyRole.CAREGIVER)
        FamilyRepository(cloud.signIn("+8613800000002")).join(invite.code, "小米", "爸爸")
        // single() requires exactly one listed member, the one who just joined, who is moved down
        // to viewer.
        family.changeRole(first, family.load(first).members.single(), FamilyRole.VIEWER)

        // Uses runBlocking's dispatcher but a fresh Job, so cancelling it stops only the
        // controllers' work.
        val controllerScope = CoroutineScope(coroutineContext + Job())
        // Through the app's own gateway the blank stops the read, shown as lost access.
        val blanked = records(ownerAuth, AuthCloudGateway(ownerAuth))
        blanked.loadBabies()
        blanked.selectBaby(first.id)
        AuditController(ownerAuth, blanked, controllerScope).run {
            loadActivity()
            // The refused read shows up as the controller's error state, not as a thrown
            // exception.
            assertEquals("访问权限已变化，请更新家庭资料后重试。", settled(first.id).error)
        }

        val records = records(ownerAuth)
        records.loadBabies()
        records.selectBaby(first.id)
        val audit = AuditController(ownerAuth, records, controllerScope)
        audit.loadActivity()
        val log = audit.settled(first.id)
        // Rows come newest first: the role change, then the join, then the invite.
        assertEquals(listOf("member_role_updated", "member_joined", "invite_created"), log.rows.map { it.action })
        assertEquals("爸爸加入家庭", log.rows[1].message("妈妈"))
        assertEquals(ActivityGroup.INVITE, log.rows[2].group)

        val id = UUID.randomUUID().toString()
        val at = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        assertTrue(records.create(CoreEventDraft("diaper", at, buildJsonObject { put("diaper_type", "pee") }), id))
        val created = records.state.value.events.single { it.id == id }
        assertTrue(records.edit(created, CoreEventDraft("diaper", at, buildJsonObject { put("diaper_type", "poop") })))
        audit.loadRevisions(created)
        val history = withTimeout(10_000) { audit.revisions.first { it.eventId == id && !it.loading } }
        // The revision history is also newest first, so the edit is listed before the creation.
        assertEquals(listOf("updated", "created"), history.rows.map { it.action })

        records.selectBaby(second.id)
        assertEquals(second.id, records.state.value.selectedBabyId)
        audit.loadActivity()
        // The second baby has no activity, so this waits on baby id and loading alone; settled
        // would time out on an empty log.
        val other = withTimeout(10_000) { audit.activity.first { it.babyId == second.id && !it.loading } }
        assertTrue(other.rows.isEmpty())
        // Selecting another baby replaces the event window, so the first baby's diaper event is no
        // longer in state.
        assertTrue(records.state.value.events.none { it.id == id })
        controllerScope.cancel()
    }

    /** The log pages by 100 rows, older and back; a member who doesn't manage the family can't read it. */
    @Test
    fun activityPagesAndIsForManagersOnly() = runBlocking {
        val ownerAuth = cloud.signIn("+8613800000001")
        val family = FamilyRepository(ownerAuth)
        val baby = family.createBaby(draft)
        val invite = family.createInvite(baby, FamilyRole.CAREGIVER)
        val caregiverAuth = cloud.signIn("+8613800000002")
        FamilyRepository(caregiverAuth).join(invite.code, "小米", "")
        synchronized(cloud.server.store) {
            // The rows are dated 1 to 103 days back, so they sort after the invite and the join
            // made just now, giving 105 rows in all.
            repeat(103) {
                cloud.server.store.insert("baby_activity_logs", buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("baby_id", baby.id)
                    put("actor_user_id", baby.ownerId)
                    put("action", "data_exported")
                    put("metadata", buildJsonObject {})
                    put("created_at", Instant.now().minus(it + 1L, ChronoUnit.DAYS).toString())
                })
            }
        }
        val records = records(ownerAuth)
        records.loadBabies()
        val controllerScope = CoroutineScope(coroutineContext + Job())
        val audit = AuditController(ownerAuth, records, controllerScope)
        audit.loadActivity()
        val newest = audit.settled(baby.id)
        // The first page holds the newest 100, so older rows exist and no newer ones do.
        assertEquals(100, newest.rows.size)
        assertTrue(newest.hasOlder)
        assertFalse(newest.hasNewer)
        // The argument moves the page: 1 goes one page older, and -1 later goes back toward the
        // newest.
        audit.loadActivity(1)
        // hasNewer is set only once the older page is shown, which tells it apart from the first
        // page.
        val older = withTimeout(10_000) { audit.activity.first { !it.loading && it.hasNewer } }
        // 105 rows in all: the invite, the join and the 103 exports.
        assertEquals(5, older.rows.size)
        assertFalse(older.hasOlder)
        // No id appears on both pages.
        assertTrue((newest.rows + older.rows).map { it.id }.toSet().size == 105)
        audit.loadActivity(-1)
        assertEquals(newest.rows, withTimeout(10_000) { audit.activity.first { !it.loading && !it.hasNewer } }.rows)

        // The caregiver can see the baby but doesn't manage the family. The read fails with an
        // error and empty rows, which settled accepts.
        val caregiverRecords = records(caregiverAuth)
        caregiverRecords.loadBabies()
        val refused = AuditController(caregiverAuth, caregiverRecords, controllerScope)
        refused.loadActivity()
        assertTrue(refused.settled(baby.id).rows.isEmpty())
        assertEquals("仅宝宝所有者或管理员可查看家庭活动记录。", refused.activity.value.error)
        controllerScope.cancel()
    }
}
