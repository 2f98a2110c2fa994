/*
 * Tells the widget coordinator the account was cleared, but skips this once the identity is no
 * longer current.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.clearWidgetAccount(identity: CloudIdentity) {
    if (!isCurrent(identity)) return
    widgetCoordinator.onAccountCleared()
}
