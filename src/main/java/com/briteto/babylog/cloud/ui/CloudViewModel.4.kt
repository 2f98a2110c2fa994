package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.records.NursingTimerStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file holds one section of CloudViewModel: the timer cleanup, feature receipt
// cleanup, and the sign-in and sign-up actions. Members declared in other sections
// are listed below.
//   internal val featureEnvironment: String
//   internal val supplementRequests: SupplementRequestStore
//   internal val baselineRequests: BaselineBatchStore
//   internal val togetherPreferences: TogetherPreferenceStore
//   private fun matchesAuth(captured: AuthState): Boolean
//   private fun notice(value: String)
//   private fun performLogin(action: suspend () -> Unit)
//   private fun performAuth(diagnostic: Boolean, action: suspend () -> Unit)
class CloudViewModel : ViewModel() {
    lateinit var auth: AuthRepository
        private set
    private lateinit var timerStore: NursingTimerStore
    private lateinit var cloudState: StateFlow<CloudState>
    private lateinit var mutableWork: MutableStateFlow<CloudWorkUiState>
    private lateinit var mutableTimer: MutableStateFlow<NursingTimerState?>
    private val timerLock = Mutex()

    private suspend fun clearTimers(userId: String, captured: AuthState) {
        // The lock makes calls to clearTimers run one at a time, and the baby ids are read inside
        // it.
        timerLock.withLock {
            val knownBabies = cloudState.value.babies.map { baby -> baby.id }
            try {
                // NonCancellable lets the store finish clearing even if the caller is cancelled,
                // so the account's timers are not left half removed.
                val cleared = withContext(Dispatchers.IO + NonCancellable) {
                    // The store is handed the auth check itself, so a session change during the IO
                    // call can stop the clear.
                    timerStore.clearAccountIfCurrent(userId, knownBabies) {
                        matchesAuth(captured)
                    }
                }
                // Auth is checked again here because it may have changed while the store ran; the
                // in-memory timer is dropped only for the same session.
                if (cleared && matchesAuth(captured)) mutableTimer.value = null
            } catch (problem: CancellationException) {
                throw problem
            } catch (_: Exception) {
                if (matchesAuth(captured)) {
                    mutableWork.update { it.copy(
                        "本机计时暂时无法清理，请重新打开应用后重试。"
                    ) }
                }
            }
        }
    }

    private suspend fun clearFeatureReceipts(identity: CloudIdentity) {
        withContext(Dispatchers.IO + NonCancellable) {
            // Each store is cleared in its own try so one failure does not skip the others; check
            // then throws IllegalStateException once all three were attempted.
            var failed = false
            try {
                supplementRequests.clearAccount(featureEnvironment, identity)
            } catch (_: Exception) {
                failed = true
            }
            try {
                baselineRequests.clearAccount(featureEnvironment, identity)
            } catch (_: Exception) {
                failed = true
            }
            try {
                togetherPreferences.clearAccount(featureEnvironment, identity.userId)
            } catch (_: Exception) {
                failed = true
            }
            check(!failed) { "feature_receipt_cleanup_failed" }
        }
    }


    fun sendOtp(phone: String) =
        performAuth(diagnostic = true) {
            auth.requestPhoneOtp(phone)
            notice("验证码已发送，请查看短信。")
        }

    fun verify(phone: String, code: String) =
        performLogin { auth.verifyPhoneOtp(phone, code) }


    fun passwordLogin(phone: String, password: String) =
        performLogin { auth.signInWithPhonePassword(phone, password) }

    fun signup(phone: String, password: String) =
        performAuth(diagnostic = true) {
            auth.signUpWithPhone(phone, password)
            notice("请填写短信验证码完成注册。")
        }

    fun apple(open: (String) -> Unit) =
        performAuth(diagnostic = true) {
            val start = auth.startApple()
            // The URL is opened before the exchange, which is given the state from this same
            // start.
            open(start.authorizationUrl)
            auth.exchangeApple(start.state)
        }

}
