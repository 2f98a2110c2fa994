/*
 * Publishes the state of the form that currently owns the guard. update replaces every field and
 * records the owner. detach clears them only if the same owner, compared by identity, calls it, so
 * a late detach from an older form leaves a newer form's state in place.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class TogetherActiveFormGuard {
    private var currentOwner: Any? = null

    var isAttached by mutableStateOf(false)
        private set

    var isBusy by mutableStateOf(false)
        private set

    var isDirty by mutableStateOf(false)
        private set

    var isUncertain by mutableStateOf(false)
        private set

    var currentEventIds by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Unlike the fields above, this is a plain property rather than Compose state, so changing it
     * alone causes no recomposition.
     */
    var interceptWidgetCommand: (((() -> Unit), (() -> Unit)) -> Unit)? = null
        private set

    fun update(
        owner: Any,
        busy: Boolean,
        dirty: Boolean,
        uncertain: Boolean,
        eventIds: List<String>,
        intercept: (() -> Unit, () -> Unit) -> Unit,
    ) {
        currentOwner = owner
        isAttached = true
        isBusy = busy
        isDirty = dirty
        isUncertain = uncertain
        currentEventIds = eventIds
        interceptWidgetCommand = intercept
    }

    fun detach(owner: Any) {
        if (currentOwner === owner) reset()
    }

    fun reset() {
        currentOwner = null
        isAttached = false
        isBusy = false
        isDirty = false
        isUncertain = false
        currentEventIds = emptyList()
        interceptWidgetCommand = null
    }
}
