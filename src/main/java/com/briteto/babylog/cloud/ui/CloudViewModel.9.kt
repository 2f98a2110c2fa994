package com.briteto.babylog.cloud.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.growthRecordTypes
import com.briteto.babylog.cloud.records.NursingTimerSaveTarget
import com.briteto.babylog.cloud.records.NursingTimerState
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.telemetry.TelemetryEvent
import com.briteto.babylog.telemetry.TelemetryInputMethod
import com.briteto.babylog.telemetry.TelemetryProperties
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetrySource
import com.briteto.babylog.telemetry.telemetryRecordKind
import com.briteto.babylog.telemetry.telemetrySession
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CloudViewModel(
    private val repository: CloudRepository,
    private val featureEnvironment: String,
    internal val telemetry: TelemetryRuntime?,
) : ViewModel() {
    private val session: StateFlow<AuthState>
    private val cloud: StateFlow<CloudState>
    internal val mutableWork: MutableStateFlow<CloudWorkUiState>
    private val freeGrowth: FreeGrowthController
    private val together: TogetherController
    internal val mutableTimer: MutableStateFlow<NursingTimerState?>
    internal val mutableFinishingTimerId: MutableStateFlow<String?>
    internal val timerLock: Mutex

    fun recordEntryOpened(type: String?, source: TelemetrySource) {
        val identity = repository.gateway.identity()
        if (identity == null ||
            (session.value as? AuthState.SignedIn)?.let { CloudIdentity(it.userId, it.generation, it.sessionId) } != identity) {
            return
        }
        telemetrySession(identity, featureEnvironment)?.let { telemetry?.trackForSession(
            it,
            TelemetryEvent.RECORD_ENTRY_OPENED,
            TelemetryProperties(recordKind = type?.telemetryRecordKind(), source = source, inputMethod = TelemetryInputMethod.BUTTON),
        ) }
    }

    fun finishNursingTimer(now: Instant = Instant.now(), done: (String, Int) -> Unit) {
        val captured = session.value.generation
        val babyId = cloud.value.selectedBabyId ?: return
        // Without a running timer the placeholder id still blocks a second finish.
        val identity = mutableTimer.value?.eventId ?: "finishing"
        // Only one finish may run at a time; the id stays set until the finish clears it, so
        // repeated taps return here.
        if (mutableFinishingTimerId.value != null) return
        mutableFinishingTimerId.value = identity
        viewModelScope.launch { runNursingTimerFinish(identity, captured, babyId, now, done) }
    }

    fun save(
        draft: CoreEventDraft,
        stableEventId: String,
        original: CloudEvent?,
        usedTimer: NursingTimerState?,
        finished: () -> Unit = {},
        done: () -> Unit,
    ) {
        // The timer target is taken when save is called, before the work runs.
        val timerTarget = usedTimer?.let { timer -> currentTimerScope()?.let { scope -> NursingTimerSaveTarget(scope, timer) } }
        performWork {
            // finished runs even when saveNow returns early or throws; done does not.
            try { saveNow(draft, stableEventId, original, timerTarget, done) } finally { finished() }
        }
    }

    /** Saves the draft for the signed-in session and selected baby, then clears the used timer. */
    internal suspend fun saveNow(
        draft: CoreEventDraft,
        stableEventId: String,
        original: CloudEvent?,
        target: NursingTimerSaveTarget?,
        done: () -> Unit,
    ) {
        val captured = session.value as? AuthState.SignedIn ?: return
        val babyId = cloud.value.selectedBabyId ?: return
        val identity = CloudIdentity(captured.userId, captured.generation, captured.sessionId)
        if (repository.gateway.identity() != identity || !isCurrent(captured, babyId)) return
        // The save-start event is sent only when the state allows writing.
        if (cloud.value.canWrite) telemetrySession(identity, featureEnvironment)?.let { telemetry?.trackForSession(
            it,
            TelemetryEvent.RECORD_SAVE_STARTED,
            TelemetryProperties(recordKind = draft.type.telemetryRecordKind(), inputMethod = TelemetryInputMethod.BUTTON),
        ) }
        val saved = if (original == null) repository.create(draft, stableEventId) else repository.edit(original, draft)
        // The session or selected baby may have changed while saving, so the result is applied
        // only if both are still current.
        if (!saved || !isCurrent(captured, babyId)) return
        // Clearing the used timer runs on IO and cannot be cancelled part-way.
        timerLock.withLock {
            val cleared = withContext(Dispatchers.IO + NonCancellable) {
                repository.clearedSave(TimerClearSavePlan(stableEventId, draft, original, target))
            }
            // A cleared timer is dropped from the state only if the save context is still current.
            if (cleared && isCurrent(captured, babyId)) mutableTimer.value = null
        }
        if (!isCurrent(captured, babyId)) return
        mutableWork.update { it.copy(message = null, error = null, pending = false) }
        if (draft.type in growthRecordTypes) freeGrowth.loadHistory()
        if (together.state.value.active) together.refresh()
        // Reached only when every currency check passed.
        done()
    }

}
