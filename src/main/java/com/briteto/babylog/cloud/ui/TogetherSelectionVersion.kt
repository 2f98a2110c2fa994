/*
 * Exposes the repository's selection version through get, reading it again on each call.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudRepository

private class TogetherSelectionVersion(
    private val repository: CloudRepository,
) {
    fun get() = repository.selectionVersion
}
