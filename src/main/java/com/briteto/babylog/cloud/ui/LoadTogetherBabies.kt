/*
 * Forces a fresh reload of the babies list through the model's repository.
 */
package com.briteto.babylog.cloud.ui

private suspend fun loadTogetherBabies(model: CloudViewModel) {
    model.repository.loadBabies(force = true)
}
