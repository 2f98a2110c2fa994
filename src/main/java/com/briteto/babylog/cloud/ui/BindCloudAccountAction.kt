/*
 * Suspending action that binds the stored user through model.privacy.bindCloudAccount; its scope
 * argument is ignored.
 */
package com.briteto.babylog.cloud.ui

import kotlinx.coroutines.CoroutineScope

internal class BindCloudAccountAction(
    private val model: CloudViewModel,
    private val user: String,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        model.privacy.bindCloudAccount(user)
    }
}
