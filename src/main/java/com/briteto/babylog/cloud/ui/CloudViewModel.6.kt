package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.cloud.together.TogetherWriteOutcome
import kotlinx.coroutines.launch
import java.time.Instant

// Covers the selection of a baby, the together-mode onboarding and entry/exit
// actions, and the wake, undo and edit-load flows for an ongoing sleep.
// performWork is declared elsewhere in this class.
class CloudViewModel(
    val repository: CloudRepository,
    internal val together: TogetherController
) : ViewModel() {
    private var navigationRequest: Long = 0L

    fun select(id: String) {
        // Selection is refused while a together write is in flight. When together mode is active
        // it must first exit to this baby, and a refused exit blocks the selection.
        if (together.state.value.writing || together.writer.isWriting() ||
            (together.state.value.active && !together.exitToSingleBaby(id, false))
        ) return
        // Incremented before the selection work starts, so each accepted selection gets a new
        // request number.
        navigationRequest += 1
        performWork { repository.selectBaby(id) }
    }

    fun acceptTogetherOnboarding(expectedPairIds: List<String>) {
        together.acceptOnboarding(expectedPairIds)
    }

    fun chooseSingleFromTogetherOnboarding(expectedPairIds: List<String>) {
        together.chooseSingleFromOnboarding(expectedPairIds)
    }

    fun enterTogether(orderedBabyIds: List<String>): Boolean =
        together.enterTogether(orderedBabyIds)

    fun exitTogetherToSingle(babyId: String) {
        together.exitToSingleBaby(babyId, true)
    }

    fun refreshTogether() {
        viewModelScope.launch {
            // A failed baby reload is swallowed so together.refresh still runs.
            runCatching { repository.loadBabies(true) }
            together.refresh()
        }
    }

    fun onTogetherHomeVisible() {
        together.refresh()
    }

    fun retryTogetherBaby(babyId: String) {
        together.retryBaby(babyId)
    }

    internal fun wakeTogetherBabyNow(
        babyId: String,
        babyName: String,
        onConfirmed: (CloudEvent, String) -> Unit,
        onFailed: (String) -> Unit
    ) {
        // Without a together session there is nothing to wake. The captured token lets later steps
        // ignore results from a session that has since ended or been replaced.
        val tracked_session = together.state.value.session ?: return
        viewModelScope.launch {
            val current = together.writer.readAuthoritativeOngoingSleep(babyId)
            // Drop the result if the together session changed while reading
            if (together.state.value.session?.sessionToken != tracked_session.sessionToken) return@launch
            // A failed read retries this baby and falls back to a fixed message when the error has
            // no non-blank message.
            if (current.isFailure) {
                together.retryBaby(babyId)
                onFailed(
                    current.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                        ?: "这条进行中的睡眠已结束或发生变化，已更新显示"
                )
                return@launch
            }
            val event = current.getOrThrow()
            val woken = sleepWakeDraft(event, Instant.now())
            val outcome = together.writer.updateSingle(babyId, event, woken)
            // Checked again after the write, since the session can change while it runs.
            if (together.state.value.session?.sessionToken != tracked_session.sessionToken) return@launch
            // Confirmed must carry exactly one event, or single() throws. SessionEnded reports to
            // neither callback.
            when (outcome) {
                is TogetherWriteOutcome.Confirmed ->
                    onConfirmed(outcome.events.single(), outcome.notice ?: if (outcome.refreshPendingNotice) "已保存，正在更新显示" else "已为${babyName}结束睡眠")
                is TogetherWriteOutcome.Failed -> onFailed(outcome.message)
                is TogetherWriteOutcome.Conflict -> onFailed(outcome.message)
                TogetherWriteOutcome.SessionEnded -> Unit
            }
        }
    }

    internal fun undoTogetherWake(
        babyId: String,
        wokenEvent: CloudEvent,
        onDone: (String) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val tracked_session = together.state.value.session ?: return
        viewModelScope.launch {
            runUndoTogetherWake(wokenEvent, this@CloudViewModel, babyId, tracked_session, onDone, onFailed)
        }
    }

    internal fun loadTogetherOngoingSleepForEdit(
        babyId: String,
        onLoaded: (CloudEvent) -> Unit,
        onFailed: (String) -> Unit
    ) {
        val tracked_session = together.state.value.session ?: return
        viewModelScope.launch {
            val loaded = together.writer.readAuthoritativeOngoingSleep(babyId)
            // Results from an earlier session are dropped, as in the wake flow.
            if (together.state.value.session?.sessionToken != tracked_session.sessionToken) return@launch
            loaded.fold(
                onSuccess = onLoaded,
                onFailure = { error ->
                    together.retryBaby(babyId)
                    onFailed(error.message?.takeIf { it.isNotBlank() } ?: "这条进行中的睡眠已结束或发生变化，已更新显示")
                }
            )
        }
    }

}
