/*
 * Binds a target name, so a call with an event passes the name and event pair and the detail state
 * holder to writeSelectedPairFirst.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent

private class TogetherTimelineReadOnlyDetail(
    private val targetName: String,
    private val readOnlyDetailTargetDelegate: MutableState<Pair<String, CloudEvent>?>,
) : (CloudEvent) -> Unit {
    override fun invoke(ev: CloudEvent) {
        writeSelectedPairFirst(readOnlyDetailTargetDelegate, targetName to ev)
    }
}
