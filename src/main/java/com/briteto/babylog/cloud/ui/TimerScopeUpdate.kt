package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerScope
import com.briteto.babylog.cloud.records.isSavedBy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TimerScopeUpdate(
    private val model: CloudViewModel,
) {
    suspend fun update(key: CloudViewModel.TimerScopeKey) {
        // Only a signed-in session restores or clears a timer; any other state returns without
        // touching the timer.
        val authState = model.session.value as? AuthState.SignedIn ?: return
        try {
            // Holding timerLock keeps mutableTimer and displayedTimerScope changing together
            // across the suspensions below.
            model.timerLock.withLock {
                key.babyId?.let { babyId ->
                    model.displayedTimerScope = authState.userId to babyId
                }
                when {
                    key.isolated -> {
                        if (model.matchesAuth(authState)) {
                            model.mutableTimer.value = null
                        }
                    }
                    key.lostAccess -> {
                        // Reminders are cancelled only when the displayed scope belongs to the
                        // same user.
                        model.displayedTimerScope
                            ?.takeIf { it.first == authState.userId }
                            ?.let { (userId, babyId) ->
                                model.reminders.cancelBaby(
                                    babyId,
                                    userId,
                                    authState.sessionId,
                                ) { model.matchesAuth(authState) }
                                // NonCancellable lets reminder cleanup finish even if this
                                // collection is cancelled mid-way.
                                withContext(Dispatchers.IO + NonCancellable) {
                                    model.clearBabyIfStillCurrent(userId, babyId, authState)
                                }
                            }
                        // Clear only if the selected baby has not changed since this key was
                        // built.
                        if (
                            model.matchesAuth(authState) &&
                            model.cloud.value.selectedBabyId == key.babyId
                        ) {
                            model.mutableTimer.value = null
                            model.displayedTimerScope = null
                        }
                    }
                    // Restore only with a baby selected, loading finished and a known role.
                    key.babyId != null && !key.loading && key.role != "unknown" -> {
                        val restored = withContext(Dispatchers.IO) {
                            model.restoreTimerState(key, authState)
                        }
                        var completedMissing = false
                        // Session or selection may have changed during the IO suspension, so check
                        // again.
                        if (model.isCurrent(authState, key.babyId)) {
                            val scope = NursingTimerScope(authState.userId, key.babyId, authState.generation)
                            // Deleted events and pending local writes also count, so a timer saved
                            // by an unsynced or later deleted event is still seen as saved.
                            val persisted = model.cloud.value.events +
                                model.cloud.value.deletedEvents +
                                model.cloud.value.pendingOperations.map { it.local }
                            // A restored timer that some event already records as saved gets cleared.
                            restored
                                ?.takeIf { state -> persisted.any { state.isSavedBy(it, scope) } }
                                ?.let {
                                    completedMissing = withContext(Dispatchers.IO + NonCancellable) {
                                        model.clearUnchangedTimerSave(scope, it, authState, key)
                                    }
                                }
                            // clearUnchangedTimerSave suspended, so the scope is checked once more before
                            // publishing.
                            if (model.isCurrent(authState, key.babyId)) {
                                model.mutableTimer.value = if (completedMissing) null else restored
                                model.displayedTimerScope = authState.userId to key.babyId
                            }
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so the generic catch below never swallows cancellation.
            throw error
        } catch (_: Exception) {
            if (model.matchesAuth(authState)) {
                model.mutableWork.update { it.copy(notice = 
"\u8ba1\u65f6\u6682\u65f6\u65e0\u6cd5\u6062\u590d\uff0c\u8bf7\u4fdd\u7559\u672c\u673a\u6570\u636e\u5e76\u91cd\u8bd5\u3002") }
            }
        }
    }
}
