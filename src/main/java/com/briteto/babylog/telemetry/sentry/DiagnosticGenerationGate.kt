/*
 * Guards diagnostic work with a lock and one atomically swapped triple of permit, generation and
 * enabled. enable returns a generation token, and isActive accepts it only while diagnostics are
 * enabled and until the generation moves again. revoke also raises the permit, so
 * enable(expectedPermit) with an older permit returns null. withActive waits for the lock, while
 * tryWithActive returns null if the lock is busy.
 */
package com.briteto.babylog.telemetry.sentry

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DiagnosticGenerationGate {
    // Every change bumps the generation, so tokens from an earlier enable stop being active.
    private data class State(
        val permit: Long = 0,
        val generation: Long = 0,
        val enabled: Boolean = false,
    )

    private val state = AtomicReference(State())
    private val work = ReentrantLock()

    fun permit(): Long = state.get().permit
    fun current(): Long = state.get().generation
    fun isActive(token: Long): Boolean {
        val value = state.get()
        return value.enabled && value.generation == token
    }

    /**
     * Throws IllegalArgumentException if a revoke lands between reading the permit and the swap.
     */
    fun enable(): Long = requireNotNull(enable(permit()))

    fun enable(expectedPermit: Long): Long? {
        while (true) {
            val value = state.get()
            if (value.permit != expectedPermit) return null
            val next = value.copy(generation = value.generation + 1, enabled = true)
            if (state.compareAndSet(value, next)) return next.generation
        }
    }

    fun revoke(): Long {
        while (true) {
            val value = state.get()
            // Builds a fresh State, so enabled resets to false. For example, permit 2 and
            // generation 5 become permit 3 and generation 6, and 3 is returned.
            val next = State(permit = value.permit + 1, generation = value.generation + 1)
            if (state.compareAndSet(value, next)) return next.permit
        }
    }

    fun disable() {
        while (true) {
            val value = state.get()
            val next = value.copy(generation = value.generation + 1, enabled = false)
            if (state.compareAndSet(value, next)) return
        }
    }

    fun <T> withWork(block: () -> T): T {
        work.withLock {
            return block()
        }
    }

    fun <T> withActive(token: Long, block: () -> T): T? {
        if (!isActive(token)) return null
        return withWork {
            // Checked again under the lock because a disable or revoke may land while waiting for
            // it.
            if (!isActive(token)) return@withWork null
            block()
        }
    }

    fun <T> tryWithActive(token: Long, block: () -> T): T? {
        if (!work.tryLock()) return null
        try {
            if (!isActive(token)) return null
            return block()
        } finally {
            work.unlock()
        }
    }
}
