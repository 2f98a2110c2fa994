/*
 * Private extension that returns the controller's canDelete answer for the given event unchanged.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.CloudEvent

private fun FreeSupplementsController.canDeleteEventReference(event: CloudEvent): Boolean =
    canDelete(event)
