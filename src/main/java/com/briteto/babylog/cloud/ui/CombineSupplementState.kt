/*
 * Packs supplement, cloud-event and reminder-permission values into one list. A change in any of
 * these values then yields a list that differs under element-wise equality.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.supplements.SupplementsUiState
import com.briteto.babylog.reminders.RemindersState

/**
 * Entry order is fixed, so equal inputs always produce equal lists.
 */
internal suspend fun combineSupplementState(
    supplements: SupplementsUiState,
    cloud: CloudState,
    reminders: RemindersState,
): List<Any?> =
    listOf(
        supplements.scope,
        supplements.metadata,
        supplements.todayComplete,
        cloud.events,
        cloud.deletedEvents,
        cloud.pendingOperations,
        // Tracked event types stored on the selected baby's raw profile
        cloud.babies.firstOrNull { it.id == cloud.selectedBabyId }?.raw
            ?.get("tracking_event_types"),
        reminders.permissionGranted,
    )
