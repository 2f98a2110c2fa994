/*
 * Pairs an event id with whether that event was newly created.
 */
package com.briteto.babylog.cloud.supplements

data class SupplementUndo(
    val eventId: String,
    val wasCreated: Boolean,
)
