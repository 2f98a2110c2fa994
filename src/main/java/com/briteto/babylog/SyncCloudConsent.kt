/*
 * Acknowledges the cloud notice only when cloud is enabled and not yet accepted. The save runs on
 * the IO dispatcher, and its Boolean result decides between starting cloud services and asking the
 * user to reopen the app.
 */
package com.briteto.babylog

import androidx.compose.runtime.MutableState
import com.briteto.babylog.privacy.PrivacyConsentSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncCloudConsent(
    cloudEnabled: Boolean,
    consent: PrivacyConsentSnapshot,
    activity: MainActivity,
    message: MutableState<String?>
) {
    if (!cloudEnabled || consent.cloudAccepted) return
    val saved = withContext(Dispatchers.IO) { activity.app.acknowledgeCloudNotice() }
    if (saved) {
        activity.app.startCloudServices()
    } else {
        message.value = "暂时无法保存设置，请重新打开应用。"
    }
}
