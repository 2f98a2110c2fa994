/*
 * Private extension that passes the given plan straight to the controller's end.
 */
package com.briteto.babylog.cloud.supplements

private fun FreeSupplementsController.endSupplementReference(plan: SupplementPlan) {
    end(plan)
}
