/*
 * Exposes the controller's isCurrent check as a plain function value.
 */
package com.briteto.babylog.cloud.supplements

private fun FreeSupplementsController.repositoryIsCurrent(): (SupplementScope) -> Boolean = this::isCurrent
