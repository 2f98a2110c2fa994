/*
 * Walks the consent store through cloud consent and account binding in the order its rules
 * require: consent without guardian confirmation fails, binding before consent fails, and a
 * binding then holds only for its own user. A store built with another noticeVersion reports no
 * acceptance, and withdrawing cloud sync clears the binding even once consent is given again.
 */
package com.briteto.babylog.privacy

import com.briteto.babylog.BabyLogApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentStoreTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication

    @Test
    fun cloudAccountBindingNeedsGuardianCloudConsentAndTheCurrentNotice() {
        val consent = app.privacyConsent
        // Guardian confirmation false makes accept throw.
        assertTrue(runCatching { consent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = false) }.isFailure)
        // Nothing is accepted yet, so binding fails too.
        assertTrue(runCatching { consent.bindCloudAccount("user-a") }.isFailure)
        consent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        consent.bindCloudAccount("user-a")
        assertTrue(consent.cloudAccountAccepted("user-a"))
        assertFalse(consent.cloudAccountAccepted("user-b"))
        // Under the next notice version neither the consent nor the binding counts.
        assertFalse(PrivacyConsentStore(app, noticeVersion = "next").cloudAccountAccepted("user-a"))
        // Withdrawing cloud sync drops the binding, so accepting again needs a new one.
        consent.withdraw(PrivacyScope.CLOUD_SYNC)
        // Consent is given again but no account is rebound.
        consent.accept(PrivacyScope.CLOUD_SYNC, guardianConfirmed = true)
        assertFalse(consent.cloudAccountAccepted("user-a"))
    }
}
