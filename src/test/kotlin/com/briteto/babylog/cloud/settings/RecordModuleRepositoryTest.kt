/*
 * Checks that RecordModuleRepository loads a baby's tracking modules and diaper scope, saves a
 * manager's choice with a new revision, and refuses three kinds of save: one from an outdated
 * copy, one with no modules, and one by a viewer. Each repository comes from scoped, which wraps a
 * signed-in AuthRepository in an AuthCloudGateway and ties the repository to one SupplementScope.
 * refused checks that a call fails with the expected CloudFailure carried by a CloudException.
 */
package com.briteto.babylog.cloud.settings

import com.briteto.babylog.cloud.StubCloud
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.data.AuthCloudGateway
import com.briteto.babylog.cloud.family.BabyProfileDraft
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.family.FamilyRole
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.ui.HomeTrackingPolicy
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 36. A feature scope needs a named environment, and the app's environment id is blank behind
 * a blanked literal, so these tests start behind that blank with a named one.
 */
@RunWith(RobolectricTestRunner::class)
class RecordModuleRepositoryTest {
    private val cloud = StubCloud()

    @After
    fun stop() = cloud.close()

    /**
     * Builds a scope from the gateway's identity for environment "local" and the given baby, and a
     * repository whose lambda compares against that same scope. identity() is asserted non-null,
     * so the account must already be signed in.
     */
    private fun scoped(auth: AuthRepository, babyId: String): Pair<SupplementScope, RecordModuleRepository> {
        val gateway = AuthCloudGateway(auth)
        val scope = SupplementScope("local", gateway.identity()!!, babyId, 0)
        return scope to RecordModuleRepository(gateway) { it == scope }
    }

    /**
     * Passes only when action throws a CloudException with the expected failure. fail throws an
     * AssertionError, which is not a CloudException, so an action that returns normally still
     * fails the test instead of being caught here.
     */
    private suspend fun refused(failure: CloudFailure, action: suspend () -> Unit) {
        try {
            action()
            fail("expected $failure")
        } catch (error: CloudException) {
            assertEquals(failure, error.failure)
        }
    }

    @Test
    fun managerChoosesTheModulesAndAStaleCopyConflicts() = runBlocking {
        val ownerAuth = cloud.signIn("+8613800000001")
        val family = FamilyRepository(ownerAuth)
        val baby = family.createBaby(BabyProfileDraft("小米", LocalDate.now().minusDays(40)))
        val (scope, repository) = scoped(ownerAuth, baby.id)
        // A new baby has no saved choice, so load returns the defaults and the owner may both
        // manage and save the shared settings.
        val loaded = repository.load(scope)
        assertEquals(HomeTrackingPolicy.defaults, loaded.enabled)
        assertTrue(loaded.canManage && loaded.canSaveShared)

        // The modules are passed in a different order from the asserted one, and the first save on
        // this baby gives revision 1.
        val saved = repository.save(scope, loaded, setOf("sleep", "diaper", "feeding"), "poop_only")
        assertEquals(setOf("feeding", "sleep", "diaper"), saved.enabled)
        assertEquals("poop_only", saved.diaperScope)
        assertEquals(1L, saved.revision)
        // Stored in the order of the module list, whatever the order chosen.
        val row = cloud.server.store.first("babies") { it["id"] == JsonPrimitive(baby.id) }!!
        assertEquals(listOf("feeding", "sleep", "diaper").map(::JsonPrimitive), row["tracking_event_types"] as JsonArray)
        // The first copy's revision is gone, so a save from it would overwrite newer settings.
        refused(CloudFailure.CONFLICT) { repository.save(scope, loaded, setOf("feeding"), "all") }
        try {
            // Even from the current copy, an empty module set is refused with
            // IllegalArgumentException. The empty catch accepts only that type, so any other
            // exception still fails the test.
            repository.save(scope, saved, emptySet(), "all")
            fail()
        } catch (_: IllegalArgumentException) {
        }

        // A viewer sees the family's choice but can't change it.
        val viewerAuth = cloud.signIn("+8613800000002")
        // The viewer joins with the owner's invite, giving the baby's own name. That lets the next
        // load see the family's saved choice.
        FamilyRepository(viewerAuth).join(family.createInvite(baby, FamilyRole.VIEWER).code, "小米", "")
        val (viewerScope, viewerRepository) = scoped(viewerAuth, baby.id)
        val seen = viewerRepository.load(viewerScope)
        assertEquals(saved.enabled, seen.enabled)
        assertFalse(seen.canManage)
        // Saving as a viewer fails with FORBIDDEN, not CONFLICT, even though the copy it saves
        // from is current.
        refused(CloudFailure.FORBIDDEN) { viewerRepository.save(viewerScope, seen, setOf("sleep"), "all") }
    }
}
