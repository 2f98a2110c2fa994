package com.briteto.babylog.cloud.records

/**
 * Persists one nursing timer per user and baby; clearIfUnchanged takes a scoped target and an
 * isCurrent check and returns a Boolean.
 */
interface NursingTimerStorage {
    fun load(userId: String, babyId: String): NursingTimerState?

    fun save(userId: String, babyId: String, timer: NursingTimerState?)

    fun clearIfUnchanged(
        target: NursingTimerSaveTarget,
        isCurrent: () -> Boolean,
    ): Boolean
}
