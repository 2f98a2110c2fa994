/*
 * Opens a read-only detail by storing the baby's display name paired with the event.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent

private class ReadOnlyDetailSetter(
    private val displayNames: Map<String, String>,
    private val readOnlyDetailTargetDelegate: MutableState<Pair<String, CloudEvent>?>,
) : (String, CloudEvent) -> Unit {
    override fun invoke(bId: String, ev: CloudEvent) {
        // getValue throws NoSuchElementException when bId has no display name.
        readOnlyDetailTargetDelegate.value = (displayNames.getValue(bId)) to ev
    }
}
