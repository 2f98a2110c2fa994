package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.together.TogetherController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId

class CloudViewModel(
    val repository: CloudRepository,
    val session: StateFlow<AuthState>,
    internal val together: TogetherController,
) : ViewModel() {
    val cloud: StateFlow<CloudState> = repository.state
    private val mutableDayTimeline = MutableStateFlow(DayTimelineUiState())
    private val mutableWork = MutableStateFlow(CloudWorkUiState())
    private var dayJob: Job? = null
    private var dayRequest = 0L

    fun loadDayTimeline(day: LocalDate, zone: ZoneId) {
        // Without a signed-in session or a selected baby, the shown timeline is left as it is.
        val actor = session.value as? AuthState.SignedIn ?: return
        val babyId = cloud.value.selectedBabyId ?: return
        // Read before the fetch so a baby switch during loading can be detected afterwards.
        val selectionVersion = repository.selectionVersion
        dayJob?.cancel()
        // Each call takes a new number, so a finished load is dropped if a newer call started,
        // even when cancelling came too late.
        val request = ++dayRequest
        val identity = CloudIdentity(actor.userId, actor.generation, actor.sessionId)
        val previous = mutableDayTimeline.value
        val loading = loadingFor(previous, day, babyId, identity, selectionVersion)
        mutableDayTimeline.value = loading
        dayJob = viewModelScope.launch {
            val result = repository.loadDaySnapshot(babyId, day, zone)
            // Ignore the result if the account, baby or request changed while loading.
            if (!isCurrent(actor, babyId) ||
                repository.selectionVersion != selectionVersion ||
                dayRequest != request
            ) {
                return@launch
            }
            // A truncated snapshot leaves more to fetch, so paging stays on. A null result keeps
            // the loading state's fields but stops loading, turns paging off and adds a retry
            // message.
            mutableDayTimeline.value = result?.let {
                DayTimelineUiState(
                    day = day,
                    events = it.events,
                    loading = false,
                    canLoadMore = !it.truncated,
                    babyId = babyId,
                    identity = identity,
                    selectionVersion = selectionVersion,
                )
            } ?: loading.copy(
                loading = false,
                canLoadMore = false,
                message = "当天分布暂时未能更新，请重试。",
            )
        }
    }

    fun discard(id: String) = performWork {
        repository.discardPending(id)
        if (together.state.value.active) together.refresh()
    }

    fun useServer(id: String) = performWork {
        repository.useServerVersion(id)
        if (together.state.value.active) together.refresh()
    }

    fun useMine(id: String, reviewedVersion: Long?) = performWork {
        // Without a reviewed version, keeping the local copy is not tried at all.
        val version = reviewedVersion ?: return@performWork
        repository.resolveUsingMine(id, version)
        if (together.state.value.active) together.refresh()
    }

    fun delete(event: CloudEvent, done: () -> Unit = {}) = performWork {
        val actor = session.value as? AuthState.SignedIn ?: return@performWork
        val babyId = cloud.value.selectedBabyId ?: return@performWork
        if (repository.delete(event)) {
            // recentlyDeletedId is what an undo acts on; restore clears it again.
            mutableWork.update { item ->
                item.copy(message = null, recentlyDeletedId = event.id, undoDismissed = false)
            }
            if (together.state.value.active) together.refresh()
            // The callback is skipped if the account or baby changed during the delete.
            if (isCurrent(actor, babyId)) done()
        }
    }

    fun restore(event: CloudEvent, done: () -> Unit = {}) = performWork {
        val actor = session.value as? AuthState.SignedIn ?: return@performWork
        val babyId = cloud.value.selectedBabyId ?: return@performWork
        if (repository.restore(event)) {
            mutableWork.update { item ->
                item.copy(message = null, recentlyDeletedId = null, undoDismissed = false)
            }
            if (together.state.value.active) together.refresh()
            if (isCurrent(actor, babyId)) done()
        }
    }

}
