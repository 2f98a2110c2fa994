/*
 * Wraps CloudViewModel.setTimer as a one-argument function value; a null timer is forwarded
 * unchanged.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.NursingTimerState

internal class SetTimerRef(private val receiver: CloudViewModel) :
    (NursingTimerState?) -> Unit {
    override fun invoke(p1: NursingTimerState?) {
        receiver.setTimer(p1)
    }
}
