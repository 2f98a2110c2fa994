/*
 * Waits until the repository's cloud state stops loading and returns that state.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class CloudStateAwaiter(
    private val router: WidgetTapRouter,
) {
    suspend operator fun invoke(scope: CoroutineScope): CloudState {
        // Collection ends at the first emission that is not loading.
        return router.repository.state.first { !it.loading }
    }
}
