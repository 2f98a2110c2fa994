package com.briteto.babylog.cloud.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.together.TogetherController
import com.briteto.babylog.widget.WidgetInstanceConfig
import com.briteto.babylog.widget.WidgetTapAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the CloudViewModel class: the actions that reload, refresh, retry, clear and
// navigate the cloud data, plus the widget and supplement hand-offs. The other parts hold the rest,
// including the initialization of the properties declared below.
// Used here, declared in other parts:
//   val cloud: StateFlow<CloudState>
//   fun isCurrent(captured: AuthState.SignedIn, babyId: String): Boolean
//   private suspend fun cloudSync(action: suspend () -> Unit)
//   private fun performWork(action: suspend () -> Unit)
//   class TogetherSupplementAttempt
class CloudViewModel(
    application: Application,
) : ViewModel() {
    val repository: CloudRepository
    private val widgetTapRouter: WidgetTapRouter
    private val together: TogetherController
    val session: StateFlow<AuthState>
    private val togetherSupplementAttempts = LinkedHashMap<String, TogetherSupplementAttempt>()
    private var navigationRequest = 0L
    private val mutableWork: MutableStateFlow<CloudWorkUiState>

    /** Drops attempts left over from other Together sessions, then toggles the supplement in the current one. */
    internal fun toggleTogetherSupplement(
        babyId: String,
        plan: SupplementPlan,
        takenEvent: com.briteto.babylog.cloud.model.CloudEvent?,
        onDone: (String) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        // With no Together session nothing is recorded or sent.
        val sessionSnapshot = together.state.value.session ?: return
        // Keeps only attempts from the current Together session, so an effect ID is never reused
        // across sessions.
        togetherSupplementAttempts.entries.removeAll { it.value.sessionToken != sessionSnapshot.sessionToken }
        viewModelScope.launch {
            val action = com.briteto.babylog.cloud.together.TogetherSupplementAction(plan.focus)
            val descriptor = SupplementCreateDescriptor(plan, takenEvent)
            val desired = descriptor.desiredPresent
            // The key includes the desired state, so switching a supplement on and switching it
            // off are tracked as separate attempts.
            val plaintextKey = com.briteto.babylog.cloud.together.supplementTogetherAttemptKey(babyId = babyId, planId = plan.id, focus = plan.focus, desiredPresent = desired, plaintextKey = takenEvent?.idempotencyKey)
            val existing = togetherSupplementAttempts[plaintextKey]
            // Repeating the same toggle in the same session reuses its effect ID as the
            // idempotency key, so retries collapse into one effect. Any other case gets a fresh
            // UUID that is remembered under the key.
            val effectId = if (existing?.sessionToken == sessionSnapshot.sessionToken) existing.effectId
            else java.util.UUID.randomUUID().toString().also {
                togetherSupplementAttempts[plaintextKey] = TogetherSupplementAttempt(sessionSnapshot.sessionToken, it, babyId)
            }
            together.selectAction(sessionSnapshot, action)
            together.contributeSnapshot(
                babyId = babyId,
                idempotencyKey = effectId,
                familyContribution = com.briteto.babylog.cloud.together.SupplementPlanTogetherFamilyContribution(action.focus, desired),
                groupContribution = com.briteto.babylog.cloud.together.SupplementPlanTogetherFamilyContribution(action.focus, desired),
            )
        }
    }

    /**
     * Reloads the babies and then selects the given one, but only when no
     * newer navigation request or sign-in happened meanwhile and that baby
     * is still listed afterward.
     */
    fun reloadAndSelect(id: String) {
        // Each call takes a higher number. An earlier reload that finishes later sees a mismatch
        // and skips selecting.
        val request = ++navigationRequest
        val signedInGenerationAtStart = session.value.generation
        performWork {
            repository.loadBabies()
            // All three checks run after the load, so a newer request, a new sign-in or a baby
            // missing from the fresh list each prevent the selection.
            if (request == navigationRequest && signedInGenerationAtStart == session.value.generation && cloud.value.babies.any { it.id == id }) repository.selectBaby(id)
        }
    }

    fun consumeWidgetCommand(requestId: Long) = widgetTapRouter.consumeWidgetCommand(requestId)
    internal fun consumeTogetherWidgetCommand(requestId: Long) = widgetTapRouter.consumeTogetherWidgetCommand(requestId)
    internal fun cancelWidgetSwitchFromTogether(requestId: Long) = widgetTapRouter.cancelWidgetSwitchFromTogether(requestId)
    internal fun confirmWidgetSwitchFromTogether(requestId: Long) = widgetTapRouter.confirmWidgetSwitchFromTogether(requestId)
    fun openFromWidget(config: WidgetInstanceConfig?, action: WidgetTapAction, onPinnedBabyInaccessible: suspend (CloudIdentity, String) -> Unit = { _, _ -> }) =
        widgetTapRouter.openFromWidget(config, action, onPinnedBabyInaccessible)

    fun refresh() = performWork { cloudSync { repository.refresh() } }
    fun more() = performWork { repository.loadNextPage() }
    fun latest() = performWork { repository.returnToLatestWindow() }

    fun retry() = performWork { cloudSync { repository.retry() } }
    fun clearError() = performWork {
        repository.clearError()
        // The auth and App Check fields live in this view model's work state, so they are reset
        // here beside the repository error.
        mutableWork.update { it.copy(authError = null, appCheckMessage = null, appCheckNeedsDebugToken = false) }
    }
    /**
     * Focuses the history window on the event and hands the focused event to
     * ready only while the same sign-in and baby are still current.
     */
    fun reviewGrowthEvent(event: CloudEvent, ready: (CloudEvent) -> Unit) = performWork {
        // Captures the sign-in before the suspending call so isCurrent can detect a change that
        // happened meanwhile.
        val signedIn = session.value as? AuthState.SignedIn ?: return@performWork
        // When the event cannot be focused, ready is not called.
        val reviewed = repository.focusEventWindow(event.id) ?: return@performWork
        if (isCurrent(signedIn, event.babyId)) ready(reviewed)
    }

}
