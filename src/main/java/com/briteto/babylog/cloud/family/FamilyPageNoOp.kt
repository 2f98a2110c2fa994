package com.briteto.babylog.cloud.family

/**
 * Declared suspend yet never suspends; callers return at once.
 */
internal suspend fun familyPageNoOp() {
    // Intentionally does nothing.
}
