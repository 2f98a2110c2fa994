/*
 * Exposes the controller's isSessionCurrent check as a one-argument function value.
 */
package com.briteto.babylog.cloud.together

private class TogetherControllerTimelineSessionCheck(private val receiver: TogetherController) : Function1<TogetherSession, Boolean> {
    override fun invoke(p1: TogetherSession): Boolean = receiver.isSessionCurrent(p1)
}
