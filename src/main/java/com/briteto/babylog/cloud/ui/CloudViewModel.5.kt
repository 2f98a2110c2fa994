package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.reminders.ReminderCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CloudViewModel(
    val auth: AuthRepository,
    val repository: CloudRepository,
    val reminders: ReminderCoordinator,
    private val onLogoutCompleted: suspend () -> Unit
) : ViewModel() {
    fun callback(url: String) {
        viewModelScope.launch {
            // Wait until no other login step is running before handling the callback.
            login.first { !it.busy }
            performLogin { auth.completeLogin(url) }
        }
    }

    /**
     * The session is captured before any suspension so later checks compare against this snapshot.
     */
    fun logout() = performAuth { val state = session.value
        val previous = repository.gateway.identity()
        if (previous != null) {
            // Uses the pending count stored for the warning, or 0 when none was recorded.
            val old = work.value.logoutPendingCount ?: 0
            repository.withRightsBarrier(previous, null, old) { auth.logout(state.generation) }
        } else {
            reminders.clearAll { matchesAuth(state) }
            // NonCancellable lets local clearing finish even if the view model scope is cancelled
            // mid-logout.
            withContext(NonCancellable + Dispatchers.IO) { repository.clearLocal(state) }
            if (matchesAuth(state)) runCatching { onLogoutCompleted() }
            auth.logout(state.generation)
        }
        // Finish only if this logout moved the session to the next, signed-out generation.
        if (session.value.generation != state.generation + 1 || session.value !is AuthState.SignedOut) return@performAuth
        runCatching { onLogoutCompleted() }
        resetPresentation()
    }

    fun requestLogout() = performWork {
        val current = session.value as? AuthState.SignedIn ?: return@performWork
        val pending = repository.pendingCount()
        val babyIds = cloud.value.babies.map { it.id }
        // A timer already held in memory skips the IO lookup; otherwise the repository checks the
        // listed babies for a running timer.
        val nursingTimer = timer.value != null || withContext(Dispatchers.IO) { repository.hasRunningTimer(current, babyIds) }
        // The session may have changed during the suspending calls above; if it is no longer this
        // signed-in state, nothing is shown or started.
        if (!matchesAuth(current)) return@performWork
        // When logoutWarning returns null, logout starts at once; otherwise the counts are stored
        // so the warning can be shown first.
        if (logoutWarning(pending, nursingTimer) == null) logout() else mutableWork.update {
            it.copy(
                logoutPendingCount = pending,
                hasTimer = nursingTimer
            )
        }
    }

    fun acceptAccountPrivacy() = performWork {
        val current = session.value as? AuthState.SignedIn ?: return@performWork
        withContext(Dispatchers.IO) { repository.acceptAccountPrivacy(current) }
    }

    fun cancelLogout() = mutableWork.update { it.copy(logoutPendingCount = null, hasTimer = false) }

    fun babies() = performWork { repository.loadBabies() }

    private val mutableWork = MutableStateFlow(CloudWorkUiState())
    val login: StateFlow<LoginUiState> = auth.login
}
