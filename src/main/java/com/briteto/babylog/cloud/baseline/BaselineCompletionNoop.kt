/*
 * A no-argument function object that always returns null.
 */
package com.briteto.babylog.cloud.baseline

internal object BaselineCompletionNoop : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
