/*
 * Pairs a batch scope with the store that holds its batch.
 */
package com.briteto.babylog.cloud.baseline

data class BaselinePersistence(
    val scope: BaselineBatchScope,
    val store: BaselineBatchStore
)
