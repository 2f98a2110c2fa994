/*
 * Suspends until account privacy is accepted, so the returned value is always true.
 */
package com.briteto.babylog.cloud.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class PrivacyAcceptedAwaiter(
    private val router: WidgetTapRouter,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        router.accountPrivacyAccepted.first { it }
}
