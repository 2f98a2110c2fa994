/*
 * Wraps the adjustment permission check in a function for the timer store to call.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.records.NursingTimerScope

/**
 * canAdjust runs each time the returned function is invoked, not when it is built.
 */
internal fun CloudViewModel.adjustNursingStartCanAdjust(
    selection: Long,
    actor: AuthState.SignedIn,
    scope: NursingTimerScope,
): () -> Boolean = {
    canAdjust(selection, actor, scope)
}
