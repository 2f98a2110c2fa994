/*
 * Creates a TelemetryEntryNode holding the handle and the actionable flag. Because this is a data
 * class, a changed handle or flag makes the element unequal, so the existing node is updated
 * rather than recreated.
 */
package com.briteto.babylog.telemetry.ui

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class TelemetryEntryElement(
  val handle: TelemetryEntryHandle,
  val actionable: Boolean,
) : ModifierNodeElement<TelemetryEntryNode>() {
  override fun create(): TelemetryEntryNode = TelemetryEntryNode(handle, actionable)

  override fun update(node: TelemetryEntryNode) {
    node.update(handle, actionable)
  }

  override fun InspectorInfo.inspectableProperties() {
    name = "telemetryEntry"
    properties["actionable"] = actionable
  }
}
