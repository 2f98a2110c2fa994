/*
 * Returns the cached account string for this environment and the captured token's user id.
 */
package com.briteto.babylog.cloud.data

import kotlin.jvm.internal.Ref

internal suspend fun CloudRepository.cachedAccount(captured: Ref.ObjectRef<CloudRepository.Token>): String? =
    cache.account(environment, captured.element.identity.userId)
