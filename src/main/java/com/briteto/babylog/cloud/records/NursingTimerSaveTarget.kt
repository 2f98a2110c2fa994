/*
 * Pairs a nursing timer state with the user, baby and generation scope it belongs to.
 */
package com.briteto.babylog.cloud.records

data class NursingTimerSaveTarget(
    val scope: NursingTimerScope,
    val timer: NursingTimerState,
)
