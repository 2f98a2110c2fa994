package com.briteto.babylog

import kotlin.jvm.internal.Ref

// Runs every action even when an earlier one throws; any failure is recorded in [failed].
suspend fun runCleanupActions(actions: Array<suspend () -> Unit>, failed: Ref.BooleanRef) {
    actions.forEach {
        // Catching Exception also swallows CancellationException as failure; Errors still escape.
        try { it() } catch (_: Exception) { failed.element = true }
    }
}
