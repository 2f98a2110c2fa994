/*
 * Identifies one user's baby timer slot, with a Long generation counter.
 */
package com.briteto.babylog.cloud.records

data class NursingTimerScope(
    val userId: String,
    val babyId: String,
    val generation: Long,
)
