/*
 * Sends a pending together widget command back to the HOME tab and closes every page, sheet,
 * picker, admission, profile and family view. Only runs while together mode is active and
 * something beyond the bare HOME tab is open. An attached form guard may drop the command when
 * busy, or take it over with a reset callback and a consume callback when dirty or uncertain;
 * awaitingCrossTabGuardId holds the request currently with the guard.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherUiState

internal suspend fun cloudWorkspaceCommandEffect(
    model: CloudViewModel,
    togetherWidgetCommand: State<TogetherWidgetCommand?>,
    awaitingCrossTabGuardId: MutableState<Long?>,
    togetherState: State<TogetherUiState>,
    tabName: MutableState<String>,
    pageName: MutableState<String?>,
    babySheet: MutableState<Boolean>,
    pairPickerOpen: MutableState<Boolean>,
    admission: MutableState<Boolean>,
    profile: MutableState<CloudBaby?>,
    familyOpen: MutableState<Boolean>
) {
    // A null command means nothing is pending, so any remembered guard wait is cleared.
    val command = togetherWidgetCommand.value ?: run {
        awaitingCrossTabGuardId.value = null
        return
    }
    val together = togetherState.value
    if (!together.active) return
    val hasActiveWorkspace =
        tabName.value != "HOME" ||
            pageName.value != null ||
            babySheet.value ||
            pairPickerOpen.value ||
            admission.value ||
            profile.value != null ||
            familyOpen.value
    if (!hasActiveWorkspace) {
        awaitingCrossTabGuardId.value = null
        return
    }
    val guard = model.activeTogetherFormGuard
    // A busy form drops the command: it is consumed without any navigation, so it is not retried.
    if (guard.isAttached && guard.isBusy) {
        awaitingCrossTabGuardId.value = null
        model.consumeTogetherWidgetCommand(command.requestId)
        return
    }
    val needsTabGuard = guard.isAttached && (guard.isDirty || guard.isUncertain)
    if (needsTabGuard) {
        // This request is already with the guard, so the guard's answer is awaited instead of
        // intercepting again.
        if (awaitingCrossTabGuardId.value == command.requestId) return
        // With no interceptor available, returns without consuming, so the command stays pending.
        val intercept = guard.interceptWidgetCommand ?: return
        awaitingCrossTabGuardId.value = command.requestId
        intercept(
            {
                awaitingCrossTabGuardId.value = null
                pageName.value = null
                babySheet.value = false
                pairPickerOpen.value = false
                admission.value = false
                profile.value = null
                familyOpen.value = false
                tabName.value = "HOME"
            },
            {
                awaitingCrossTabGuardId.value = null
                model.consumeTogetherWidgetCommand(command.requestId)
            }
        )
        return
    }
    // A clean or detached form resets directly, and the command is not consumed here.
    awaitingCrossTabGuardId.value = null
    pageName.value = null
    babySheet.value = false
    pairPickerOpen.value = false
    admission.value = false
    profile.value = null
    familyOpen.value = false
    tabName.value = "HOME"
}
