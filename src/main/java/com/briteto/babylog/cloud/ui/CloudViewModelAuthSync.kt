/*
 * Reacts to each emitted triple of user id, session generation and privacy acceptance by syncing
 * the view model with the current auth session. Emissions that no longer match the live session
 * are dropped. Otherwise the session is recorded, presentation is reset and one of three branches
 * runs. A signed-in user who accepted privacy gets cloud bootstrap and baby loading. Sign-out
 * clears the previous account's timers, receipts and reminders, and a signed-in user without
 * acceptance has login state saved on the IO dispatcher.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthException
import com.briteto.babylog.cloud.auth.AuthFailure
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught", "RethrowCaughtException")
internal class CloudViewModelAuthSync(
    private val viewModel: CloudViewModel,
) : FlowCollector<Triple<String?, Long, Boolean>> {
    override suspend fun emit(value: Triple<String?, Long, Boolean>) {
        val (userId, generation, privacyAccepted) = value
        val expected = viewModel.session.value
        // Ignore emissions that no longer match the current session.
        if (expected.generation != generation) return
        val currentSignedIn = expected as? AuthState.SignedIn
        // A null userId also matches when the session is not SignedIn, which is how the signed-out
        // branch below is reached.
        if (currentSignedIn?.userId != userId) return
        // Captured before being overwritten so a session switch or sign-out can still clean up the
        // old account.
        val previous = viewModel.observedSession
        viewModel.observedSession = currentSignedIn
        viewModel.acceptedPrivacy.value = privacyAccepted
        viewModel.together.reconcile()
        viewModel.resetPresentation()
        // Only a change between two signed-in sessions clears receipts here, when either the user
        // id or the session id differs; sign-out cleanup happens in the null-user branch.
        if (previous != null && currentSignedIn != null &&
            (previous.userId != currentSignedIn.userId || previous.sessionId != currentSignedIn.sessionId)
        ) {
            val previousIdentity =
                CloudIdentity(previous.userId, previous.generation, previous.sessionId)
            try {
                viewModel.clearFeatureReceipts(previousIdentity)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                reportWorkError(expected, "本机待保存的资料未能清理，请重试。")
            }
        }
        if (userId != null && privacyAccepted) {
            // Incremented before any work and decremented in finally, so the count stays balanced
            // on the early return and on exceptions.
            viewModel.activeBootstrapCount += 1
            try {
                viewModel.startCloudServices()
                val restoreAllowed =
                    viewModel.together.state.value.active ||
                        viewModel.hasActiveTogetherPreference(userId)
                viewModel.repository.restoreCachedBabies(restoreAllowed, true)
                try {
                    viewModel.auth.revalidateUser()
                } catch (error: AuthException) {
                    // Transient failures still load; any other failure only finishes the warm sync.
                    if (error.reason !in setOf(AuthFailure.NETWORK, AuthFailure.RATE_LIMITED)) {
                        // Revalidation failed for a reason other than network or rate limiting, so
                        // loadBabies is skipped; the finally block still runs.
                        viewModel.repository.finishWarmSyncIfIdle()
                        return
                    }
                }
                // Recomputed rather than reusing restoreAllowed because revalidateUser suspends
                // and the together state may change meanwhile.
                val loadAllowed =
                    viewModel.together.state.value.active ||
                        viewModel.hasActiveTogetherPreference(userId)
                viewModel.repository.loadBabies(loadAllowed)
            } finally {
                viewModel.activeBootstrapCount -= 1
            }
        } else if (userId == null) {
            // A non-positive generation skips cleanup, and so does having no previously observed
            // session.
            if (generation <= 0L) return
            val signedOut = previous ?: return
            viewModel.clearTimers(signedOut.userId, expected)
            try {
                viewModel.clearFeatureReceipts(
                    CloudIdentity(signedOut.userId, signedOut.generation, signedOut.sessionId),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                reportWorkError(expected, "本机待保存的资料未能清理，请重试。")
            }
            try {
                // The callback reports whether auth still equals the state this emission handled.
                viewModel.reminders.cancelAccount(signedOut.userId, signedOut.sessionId) {
                    viewModel.matchesAuth(expected)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                reportWorkError(expected, "提醒清理未完成，请重新打开应用后重试。")
            }
        } else {
            try {
                withContext(Dispatchers.IO) {
                    viewModel.saveLoginState(userId)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                reportWorkError(expected, "暂时无法保存登录状态，请重新打开应用后重试。")
            }
        }
    }

    private fun reportWorkError(
        expected: AuthState,
        message: String,
    ) {
        // Errors from work that belongs to a superseded auth state are not shown.
        if (!viewModel.matchesAuth(expected)) return
        viewModel.mutableWork.update { it.copy(error = message) }
    }
}
