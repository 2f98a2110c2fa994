package com.briteto.babylog.cloud.family

import com.briteto.babylog.cloud.StubCloud
import com.briteto.babylog.cloud.auth.AuthRepository
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The family repository joined as the app joins it, with the billing stand-in's entitlement. */
@RunWith(RobolectricTestRunner::class)
class FamilyRepositoryTest {
    private val cloud = StubCloud()

    @After
    fun stop() = cloud.close()

    private fun family(auth: AuthRepository) =
        FamilyRepository(auth, StoreKitEntitlementReader(auth, cloud.config, cloud.transport))

    private suspend fun family(phone: String) = family(cloud.signIn(phone))

    private suspend fun refused(failure: FamilyFailure, action: suspend () -> Unit) {
        try {
            action()
            fail("expected $failure")
        } catch (error: FamilyException) {
            assertEquals(failure, error.failure)
        }
    }

    private val draft = BabyProfileDraft("小米", LocalDate.now().minusDays(40), "female", "妈妈")

    /** Job 14: a new baby belongs to its creator; its profile edit is guarded by the stored updated_at. */
    @Test
    fun createAndEditBaby() = runBlocking {
        val owner = family("+8613800000001")
        val baby = owner.createBaby(draft)
        val snapshot = owner.load(baby)
        assertEquals(FamilyRole.OWNER, snapshot.role)
        // The billing stand-in answers "not entitled".
        assertEquals("免费账号", snapshot.entitlement.label)
        assertFalse(snapshot.entitlement.isPlus)

        val edited = owner.editBaby(baby, BabyProfileDraft.from(baby).copy(name = "小米粒", gender = "male"))
        assertEquals("小米粒", edited.name)
        assertEquals(JsonPrimitive("male"), edited.raw["gender"])
        // The old copy's updated_at no longer matches the row, so a second edit from it conflicts.
        refused(FamilyFailure.CONFLICT) { owner.editBaby(baby, BabyProfileDraft.from(baby).copy(name = "米米")) }
        refused(FamilyFailure.INVALID_INPUT) { owner.editBaby(edited, BabyProfileDraft.from(edited).copy(name = " ")) }
    }

    /**
     * Jobs 16 and 17: an invite code joins a second account (the code read without regard to case,
     * the baby's name checked); the owner changes its role and relationship; a viewer can't write;
     * the member leaves.
     */
    @Test
    fun inviteJoinRoleRelationshipAndLeave() = runBlocking {
        val owner = family("+8613800000001")
        val baby = owner.createBaby(draft)
        val invite = owner.createInvite(baby, FamilyRole.CAREGIVER)
        assertEquals(invite.id, owner.load(baby).invite?.id)

        val joiner = family("+8613800000002")
        refused(FamilyFailure.INVITE_INVALID) { joiner.join(invite.code, "大米", "爸爸") }
        val joined = joiner.join(invite.code.lowercase(), "小米", "爸爸")
        assertEquals(baby.id, joined.id)
        val member = owner.load(baby).members.single()
        assertEquals(FamilyRole.CAREGIVER to "爸爸", member.role to member.relationship)
        assertNull(owner.load(baby).invite)
        // A free account has one family member besides its owner.
        refused(FamilyFailure.LIMIT) { owner.createInvite(baby, FamilyRole.VIEWER) }

        owner.changeRole(baby, member, FamilyRole.VIEWER)
        owner.updateRelationship(baby, member, "外公")
        val seen = joiner.load(joined)
        assertEquals(FamilyRole.VIEWER, seen.role)
        assertEquals("外公", seen.members.single().relationship)
        // A viewer changes neither the profile nor the family.
        refused(FamilyFailure.FORBIDDEN) { joiner.editBaby(joined, BabyProfileDraft.from(joined).copy(name = "米米")) }
        refused(FamilyFailure.FORBIDDEN) { joiner.createInvite(joined, FamilyRole.VIEWER) }
        refused(FamilyFailure.FORBIDDEN) { joiner.changeRole(joined, seen.members.single(), FamilyRole.CAREGIVER) }
        // The owner can't leave its own baby; the member can.
        refused(FamilyFailure.FORBIDDEN) { owner.leave(baby) }
        joiner.leave(joined)
        assertTrue(owner.load(baby).members.isEmpty())
        refused(FamilyFailure.FORBIDDEN) { joiner.load(joined) }
    }

    /** Job 16: a revoked invite no longer joins, and a removed member loses the baby. */
    @Test
    fun revokeInviteAndRemoveMember() = runBlocking {
        val owner = family("+8613800000001")
        val baby = owner.createBaby(draft)
        val joiner = family("+8613800000002")
        val revoked = owner.createInvite(baby, FamilyRole.VIEWER)
        owner.revokeInvite(baby, revoked.id)
        refused(FamilyFailure.INVITE_INVALID) { joiner.join(revoked.code, "小米", "") }

        val joined = joiner.join(owner.createInvite(baby, FamilyRole.VIEWER).code, "小米", "")
        val member = owner.load(baby).members.single()
        // A member can't remove itself through the owner's action, only leave.
        refused(FamilyFailure.FORBIDDEN) { joiner.removeMember(joined, member) }
        owner.removeMember(baby, member)
        assertTrue(owner.load(baby).members.isEmpty())
        refused(FamilyFailure.FORBIDDEN) { joiner.load(joined) }
    }

    /** An invite is valid until, not at, its expiry: the copy refuses an expired code, and so does the server. */
    @Test
    fun inviteExpiry() = runBlocking {
        val owner = family("+8613800000001")
        val baby = owner.createBaby(draft)
        val invite = owner.createInvite(baby, FamilyRole.VIEWER)
        val copied = mutableListOf<String>()
        val before = Clock.fixed(invite.expiresAt.minusMillis(1), ZoneOffset.UTC)
        assertTrue(copyValidFamilyInvite(invite, before) { copied += it; true })
        assertEquals(1L, invite.expiryDelayMillis(before.instant()))
        assertFalse(copyValidFamilyInvite(invite, Clock.fixed(invite.expiresAt, ZoneOffset.UTC)) { copied += it; true })
        assertEquals(listOf(invite.code), copied)

        // Once the server's clock passes expires_at, the code neither shows nor joins.
        synchronized(cloud.server.store) {
            val row = cloud.server.store.first("baby_invites") { it["id"] == JsonPrimitive(invite.id) }!!
            cloud.server.store.update("baby_invites", row, mapOf("expires_at" to JsonPrimitive(Instant.now().minusSeconds(1).toString())))
        }
        assertNull(owner.load(baby).invite)
        refused(FamilyFailure.INVITE_INVALID) { family("+8613800000002").join(invite.code, "小米", "") }
    }
}
