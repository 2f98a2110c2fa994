/*
 * Clears the actor's nursing timer for one baby on the IO dispatcher.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearNursingTimer(
    app: BabyLogApplication,
    actor: CloudIdentity,
    baby: String,
    current: () -> Boolean,
) {
    withContext(Dispatchers.IO) {
        // The store receives current itself, so no check happens here.
        app.nursingTimerStore.clearBabyIfCurrent(actor.userId, baby, current)
    }
}
