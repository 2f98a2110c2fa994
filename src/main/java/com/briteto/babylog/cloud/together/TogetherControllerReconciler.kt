/*
 * Flow collector that ignores the emitted auth, cloud and identity triple and calls the
 * controller's reconcile. Each emission runs one reconcile in the collecting coroutine.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudState
import kotlinx.coroutines.flow.FlowCollector

/** drives a reconcile on every input change. */
internal class TogetherControllerReconciler<T> constructor(
    private val controller: TogetherController,
) : FlowCollector<Triple<AuthState, CloudState, CloudIdentity?>> {
    override suspend fun emit(value: Triple<AuthState, CloudState, CloudIdentity?>) {
        controller.reconcile()
    }
}
