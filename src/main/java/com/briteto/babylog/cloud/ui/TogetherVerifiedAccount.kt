/*
 * Exposes the repository's verified account through get, reading it again on each call.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudRepository

private class TogetherVerifiedAccount(
    private val repository: CloudRepository,
) {
    fun get() = repository.verifiedAccount
}
