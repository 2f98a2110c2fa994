package com.briteto.babylog

import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.privacy.PrivacyScope
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication

    @Test
    fun localConsentIsStoredForTheCurrentNotice() {
        assertFalse(app.privacyConsent.snapshot().localAccepted)
        app.privacyConsent.accept(PrivacyScope.LOCAL_RECORDS, guardianConfirmed = true)
        // A new store reads the file the app's store wrote.
        val again = PrivacyConsentStore(app).snapshot()
        assertTrue(again.localAccepted)
        assertFalse(again.cloudAccepted)
        // Consent given under an older notice version no longer counts.
        assertFalse(PrivacyConsentStore(app, noticeVersion = "next").snapshot().localAccepted)
    }
}
