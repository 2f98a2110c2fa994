/*
 * Reports one baby's removed access to the widget coordinator, unless current() returns false.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

suspend fun notifyBabyAccessRemoved(
    app: BabyLogApplication,
    actor: CloudIdentity,
    baby: String,
    current: () -> Boolean,
) {
    if (!current()) return
    app.widgetCoordinator.onBabyAccessRemoved(actor, listOf(baby))
}
