/*
 * Wraps CloudViewModel.adjustNursingStart as a plain three-argument function value, so it can be
 * passed wherever a lambda of that shape is expected.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.NursingTimerState

import java.time.Instant

internal class AdjustNursingStartRef(private val receiver: CloudViewModel) :
    (NursingTimerState, Instant, (String?) -> Unit) -> Unit {
    override fun invoke(
        p1: NursingTimerState,
        p2: Instant,
        p3: (String?) -> Unit
    ) {
        receiver.adjustNursingStart(p1, p2, p3)
    }
}
