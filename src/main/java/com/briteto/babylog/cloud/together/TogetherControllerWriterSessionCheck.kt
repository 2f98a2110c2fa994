/*
 * Passes a session to the controller's isSessionCurrent, returned as a function value.
 */
package com.briteto.babylog.cloud.together

private class TogetherControllerWriterSessionCheck(private val receiver: TogetherController) : Function1<TogetherSession, Boolean> {
    override fun invoke(p1: TogetherSession): Boolean = receiver.isSessionCurrent(p1)
}
