/*
 * Wraps the view model's latest() call as a plain no-argument callback.
 */
package com.briteto.babylog.cloud.ui

class LatestAction(private val viewModel: CloudViewModel) : () -> Unit {
        override operator fun invoke() = viewModel.latest()
    }
