/*
 * Forwards each upstream value, cast to a nullable identity, only while it equals the session
 * identity and the gateway reports the session current; otherwise it emits null.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.flow.FlowCollector

internal class SessionIdentityFilter<T>(
    private val collector: FlowCollector<CloudIdentity?>,
    private val session: TogetherSession,
    private val gateway: TogetherScopedGateway,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val identity = value as CloudIdentity?
        // Only pass the identity through while it still belongs to the current session.
        val visibleIdentity =
            identity?.takeIf {
                it == session.identity && gateway.isSessionCurrent(session)
            }
        // A rejected value becomes null rather than being skipped, so each upstream emission
        // yields exactly one downstream emission.
        collector.emit(visibleIdentity)
    }
}
