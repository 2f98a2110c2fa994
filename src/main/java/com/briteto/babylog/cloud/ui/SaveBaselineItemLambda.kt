/*
 * Wraps the view model as a suspending function that saves one baseline item.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.baseline.BaselineSaveItem

private class SaveBaselineItemLambda(
    private val model: CloudViewModel,
) : suspend (BaselineSaveItem) -> Boolean {
    /**
     * Hands the item's draft and id to the repository and returns its createOrConfirm result.
     */
    override suspend fun invoke(item: BaselineSaveItem): Boolean =
        model.repository.createOrConfirm(item.draft, item.id)
}
