/*
 * States the update controller publishes: idle, checking, each result of a check, or cancellation.
 * Available holds the validated release and whether the device meets its minSdk.
 */
package com.briteto.babylog.updates

sealed interface AndroidUpdateState {
    data object Idle : AndroidUpdateState
    data object Checking : AndroidUpdateState
    data object Unpublished : AndroidUpdateState
    data object Latest : AndroidUpdateState
    data object Ahead : AndroidUpdateState
    data class Available(val release: AndroidRelease, val compatible: Boolean) : AndroidUpdateState
    data object Failed : AndroidUpdateState
    data object Cancelled : AndroidUpdateState
}
