package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudEvent

import kotlin.Pair

/** Opens the read-only detail of an event under the given baby name. */
internal class TogetherReadOnlyDetailOpener(
    private val bName: String,
    private val readOnlyDetailTarget: MutableState<Pair<String, CloudEvent>?>
) : Function1<CloudEvent, Unit> {
    override fun invoke(ev: CloudEvent) {
        // Writing the state triggers recomposition for its readers, and each call replaces any
        // pair set before.
        readOnlyDetailTarget.value = bName to ev
    }
}
