package com.briteto.babylog.cloud.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Clears pending widget commands and switches that were issued for another session token.
internal class ExpiredCommandCollector(
    private val router: WidgetTapRouter,
) : FlowCollector<String?> {
    /**
     * Keeps an item only on an exact token match, so a null token keeps only items that also
     * expect null.
     */
    override suspend fun emit(value: String?) {
        router._togetherWidgetCommand.update { command ->
            command?.takeIf { it.expectedSessionToken == value }
        }
        router._pendingTogetherWidgetSwitch.update { switch ->
            switch?.takeIf { it.expectedSessionToken == value }
        }
    }
}
