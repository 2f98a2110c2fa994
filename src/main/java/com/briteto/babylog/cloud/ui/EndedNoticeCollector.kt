/*
 * Collector that, on each non-null value, copies the notice from model.together into mutableWork
 * and clears busy.
 */
package com.briteto.babylog.cloud.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class EndedNoticeCollector(
    private val model: CloudViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null) return
        // If there is no notice to consume, the work state stays untouched.
        val notice = model.together.consumeEndedNotice() ?: return
        model.mutableWork.update { it.copy(notice = notice, busy = false) }
    }
}
