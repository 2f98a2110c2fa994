/*
 * Saves acceptance of the local-records privacy scope on the IO dispatcher, then updates the
 * Compose state: localConsent is cleared only after the save returns, a retry message is shown if
 * it throws, and acceptingPrivacy is cleared either way.
 */
package com.briteto.babylog

import androidx.compose.runtime.MutableState
import com.briteto.babylog.privacy.PrivacyScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun acceptLocalRecords(
    activity: MainActivity,
    localConsent: MutableState<Boolean>,
    message: MutableState<String?>,
    acceptingPrivacy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            activity.app.privacyConsent.accept(
                PrivacyScope.LOCAL_RECORDS,
                true
            )
        }
        localConsent.value = false
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the failure message.
        throw cause
    } catch (_: Exception) {
        message.value = "选择尚未保存，请重试。已有记录仍保留。"
    } finally {
        acceptingPrivacy.value = false
    }
}
