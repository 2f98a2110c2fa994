package com.briteto.babylog.widget

import com.briteto.babylog.cloud.data.CloudIdentity

/**
 * Runs the tracked refresh block for the expected identity.
 *
 * Parameters:
 * - block: block used inside the suspendable operation.
 * - expected: identity the block is run for.
 *
 * Returns:
 * The result of the block.
 */
internal suspend fun <T> refreshDeferredBlock(
    block: suspend (CloudIdentity) -> T,
    expected: CloudIdentity,
): T {
        // The block receives exactly `expected` and is called directly, with no check or
        // substitution first.
        return block(expected)
    }
