/*
 * A Compose modifier node links one layout element to a TelemetryEntryHandle through an identity
 * token registered in onAttach and removed in onDetach. After each global positioning pass it
 * recomputes whether the element is at least half visible and reports that result, ANDed with
 * actionable, for its token. update can swap to another handle, attaching the new token before
 * detaching the old one.
 */
package com.briteto.babylog.telemetry.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.node.GlobalPositionAwareModifierNode

/**
 * 配置のたびに画面上の表示面積を計算し、自身の面積の半分以上が見えていて
 * かつ actionable なときだけ handle に可視として報告する。
 */
internal class TelemetryEntryNode(
    private var handle: TelemetryEntryHandle,
    private var actionable: Boolean,
) : Modifier.Node(), GlobalPositionAwareModifierNode {
    private var boundsVisible = false
    /**
     * A new token is created on every handle change, so detaching from the old handle removes only
     * the old token.
     */
    private var attachment = Any()

    override fun onAttach() {
        handle.attach(attachment)
    }

    override fun onDetach() {
        handle.detach(attachment)
        // Cleared so that, after a later re-attach, update reports not visible until a new
        // positioning pass measures again.
        boundsVisible = false
    }

    fun update(next: TelemetryEntryHandle, actionable: Boolean) {
        this.actionable = actionable
        if (handle !== next) {
            val previousHandle = handle
            val previousAttachment = attachment
            handle = next
            attachment = Any()
            if (isAttached) {
                handle.attach(attachment)
                // The new handle gets its token before the old one is released.
                previousHandle.detach(previousAttachment)
            }
        }
        if (isAttached) {
            handle.visibility(attachment, boundsVisible && actionable)
        }
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        if (!isAttached || !coordinates.isAttached) return
        val bounds = coordinates.boundsInWindow()
        val area = coordinates.size.width.toLong() * coordinates.size.height
        // Example: a 100×200 element (area 20000) is visible when its window-clipped bounds cover
        // at least 10000; a zero-size element never is.
        boundsVisible = coordinates.isAttached &&
            area > 0L &&
            bounds.width * bounds.height >= area * 0.5f
        if (isAttached) {
            handle.visibility(attachment, boundsVisible && actionable)
        }
    }
}
