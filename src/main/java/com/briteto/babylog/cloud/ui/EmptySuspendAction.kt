/*
 * A suspending no-op action: invoking it does nothing and returns Unit.
 */
package com.briteto.babylog.cloud.ui

private class EmptySuspendAction {
    suspend operator fun invoke() = Unit
}
