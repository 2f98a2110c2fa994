/*
 * Suspends until the router's login state is no longer busy, then returns that state.
 */
package com.briteto.babylog.cloud.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class LoginAwaiter(
    private val router: WidgetTapRouter,
) {
    suspend operator fun invoke(scope: CoroutineScope): LoginUiState {
        return router.login.first { !it.busy }
    }
}
