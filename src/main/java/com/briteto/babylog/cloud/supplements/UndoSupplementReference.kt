/*
 * Private extension that calls the controller's undo with no added checks.
 */
package com.briteto.babylog.cloud.supplements

private fun FreeSupplementsController.undoSupplementReference() {
    undo()
}
