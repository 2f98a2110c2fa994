/*
 * Session check that returns the controller's isSessionCurrent result for the given session.
 */
package com.briteto.babylog.cloud.together

/** session-current check for the scoped gateway. */
internal class TogetherControllerScopedGateway constructor(
    private val receiver: TogetherController,
) : (TogetherSession) -> Boolean {
    override operator fun invoke(p1: TogetherSession): Boolean = receiver.isSessionCurrent(p1)
}
