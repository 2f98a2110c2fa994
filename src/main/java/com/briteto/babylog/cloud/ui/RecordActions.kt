package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.LocalDate

/**
 * Every primitive a record form may ask of the host: create/edit/delete, end the
 * running timer, switch baby.
 */
class RecordActions(
    val add: (String) -> Unit,
    val edit: (CloudEvent) -> Unit,
    val delete: (CloudEvent) -> Unit,
    val finishTimer: () -> Unit,
    val switchBaby: () -> Unit,
    val showTimeline: () -> Unit,
    val startNursing: () -> Unit = {},
    val openTimer: () -> Unit = {},
    val wakeNow: (CloudEvent) -> Unit = {},
    val chooseWake: (CloudEvent) -> Unit = {},
    val notify: (String) -> Unit = {},
    val copy: (CloudEvent) -> Unit = {},
    val copyOnDay: (CloudEvent, LocalDate) -> Unit = { event, _ -> copy(event) },
    val review: (CloudEvent) -> Unit = {},
    val openSupplements: () -> Unit = {},
    val openVaccines: () -> Unit = {},
    val addSupplementPlan: () -> Unit = {},
)
