package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Refresh the babies among [canonicalTargets] that active widgets show,
 * then republish the render states and redraw. A read that needs
 * re-authentication clears the account instead.
 */
internal suspend fun WidgetRefreshCoordinator.applyBabiesMutation(
    identity: CloudIdentity,
    canonicalTargets: Set<String>,
) {
    // Only the id list is read under the lock. Store I/O below runs outside it.
    val activeIds = lock.withLock { activeWidgetIdsLocked() }
    if (activeIds.isEmpty()) return
    val hash = widgetHash(identity.userId)
    val configs = withContext(ioDispatcher) { instanceStore.all() }
    val configsById = configs.filter { it.appWidgetId in activeIds }.associateBy { it.appWidgetId }
    val state = cloudRepository.state.value

    // A widget without a config counts as following the current baby.
    val anyFollow = activeIds.any { id ->
        val config = configsById[id]
        val mode = config?.targetMode ?: WidgetTargetMode.FOLLOW_CURRENT
        mode == WidgetTargetMode.FOLLOW_CURRENT
    }

    // Pinned babies of this account (or of no recorded account) that changed.
    val pinnedTargets = configsById.values
        .filter { it.targetMode == WidgetTargetMode.PINNED_BABY }
        .filter { config -> config.pinnedBabyId in canonicalTargets }
        .filter { config -> config.accountHash == null || config.accountHash == hash }
        .mapNotNull { it.pinnedBabyId }
        .toMutableSet()

    if (anyFollow) {
        // Following widgets also show the selected baby and the active together pair.
        state.selectedBabyId?.let { selected ->
            if (selected in canonicalTargets) pinnedTargets.add(selected)
        }
        val pair = activeTogetherPointer(identity.userId)
        if (pair != null) {
            val (primary, secondary) = pair
            if (primary in canonicalTargets) pinnedTargets.add(primary)
            if (secondary in canonicalTargets) pinnedTargets.add(secondary)
        }
    }
    // pinnedTargets is a set, so a baby that is both pinned and selected is read only once.
    for (targetId in pinnedTargets) {
        // The window is refreshed only for the selected baby, and only when some widget follows
        // it.
        val withWindow = anyFollow && targetId == state.selectedBabyId
        val outcome = refreshSingleBabyScoped(identity, targetId, withWindow)
        // Stops at the first AuthRequired, so the remaining targets are not refreshed and nothing
        // is republished or redrawn.
        if (outcome == ScopedBabyReadOutcome.AuthRequired) {
            onAccountCleared(identity)
            return
        }
    }
    publishRenderStates()
    redrawAllWidgets()
}
