package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.NursingTimerState
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CloudViewModel(
    private val repository: CloudRepository,
    val session: StateFlow<AuthState>,
    val cloud: StateFlow<CloudState>,
    private val mutableTimer: MutableStateFlow<NursingTimerState>,
    private val mutableFinishingTimerId: MutableStateFlow<String?>,
    private val timerLock: Mutex,
) : ViewModel() {
    internal fun adjustNursingStart(expected: NursingTimerState, start: Instant, done: (String?) -> Unit) {
        val capturedSession = session.value as? AuthState.SignedIn
        val captured = currentTimerScope()
        val version = repository.selectionVersion

        // The selection version is the epoch; every state write from the captured
        // mutation compares it so an account/baby change cannot be overwritten.
        fun scopeIsCurrent(
            version: Long,
            capturedSession: AuthState.SignedIn,
            scope: NursingTimerScope,
        ): Boolean {
            return version == repository.selectionVersion &&
                isCurrent(capturedSession, scope.babyId)
        }

        // Adjusting is also refused while any timer is being finished.
        fun canAdjust(
            version: Long,
            capturedSession: AuthState.SignedIn,
            scope: NursingTimerScope,
        ): Boolean = scopeIsCurrent(version, capturedSession, scope) &&
            cloud.value.canWrite &&
            mutationEnabled(cloud.value) &&
            mutableFinishingTimerId.value == null

        // Without a signed-in session and timer scope, done is called synchronously before any
        // coroutine starts.
        if (capturedSession == null || captured == null) {
            done("亲喂计时已变化，请重新打开后重试。")
            return
        }
        viewModelScope.launch {
            // Any early return leaves this default rejection; only an accepted write clears it.
            var rejection: String? = "亲喂计时已变化，请重新打开后重试。"
            try {
                timerLock.withLock {
                    if (!canAdjust(version, capturedSession, captured) || mutableTimer.value != expected) return@withLock
                    val existing = withContext(Dispatchers.IO) { repository.loadTimer(captured) }
                    // Re-checked after the IO suspension, because the stored timer, selection or
                    // finishing state may have changed meanwhile.
                    if (existing == null || existing != expected || !canAdjust(version, capturedSession, captured)) return@withLock
                    val adjusted = existing.adjustStart(start, Instant.now())
                    // NonCancellable keeps the save and its read-back together even if the scope
                    // is cancelled mid-write; the write counts as accepted only when the reloaded
                    // timer equals adjusted.
                    val accepted = withContext(Dispatchers.IO + NonCancellable) {
                        repository.saveTimer(captured, existing, adjusted) &&
                            repository.loadTimer(captured) == adjusted
                    }
                    if (accepted) {
                        rejection = null
                        // rejection stays null here even when the scope changed and the in-memory
                        // timer is left alone.
                        if (scopeIsCurrent(version, capturedSession, captured)) mutableTimer.value = adjusted
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so the generic Exception handler below never swallows cancellation.
                throw error
            } catch (error: IllegalArgumentException) {
                rejection = error.message ?: "请选择有效的开始时间。"
            } catch (error: Exception) {
                rejection = "开始时间未能保存，请重试。"
            }
            // If the account or baby changed, done is never called, even after an accepted write.
            if (scopeIsCurrent(version, capturedSession, captured)) done(rejection)
        }
    }

    fun setTimer(value: NursingTimerState) {
        performWork {
            val signedIn = session.value as? AuthState.SignedIn ?: return@performWork
            val selectedBabyId = cloud.value.selectedBabyId ?: return@performWork
            timerLock.withLock {
                if (!isCurrent(signedIn, selectedBabyId)) return@withLock
                val scope = NursingTimerScope(signedIn.userId, selectedBabyId, signedIn.generation)
                val saved = withContext(Dispatchers.IO + NonCancellable) {
                    repository.saveTimer(scope, NursingTimerState(), value) &&
                        repository.loadTimer(scope) == value
                }
                // isCurrent is checked again because the selection may change during the IO call.
                if (saved && isCurrent(signedIn, selectedBabyId)) mutableTimer.value = value
            }
        }
    }

}
