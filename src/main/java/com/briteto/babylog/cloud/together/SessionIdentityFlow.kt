/*
 * Wraps an identity flow so every collection routes its values through SessionIdentityFilter,
 * which checks the session on each emission rather than once when the flow is created.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionIdentityFlow(
    private val flow: Flow<CloudIdentity?>,
    private val session: TogetherSession,
    private val gateway: TogetherScopedGateway,
) : Flow<CloudIdentity?> {
    override suspend fun collect(collector: FlowCollector<CloudIdentity?>) {
        // A fresh filter is built for every collect call, bound to that call's collector.
        flow.collect(
            SessionIdentityFilter(
                collector = collector,
                session = session,
                gateway = gateway,
            ),
        )
    }
}
