/*
 * Forwards a boolean to the controller's setWritingState as a function value.
 */
package com.briteto.babylog.cloud.together

private class TogetherControllerWritingStateSetter(private val receiver: TogetherController) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = receiver.setWritingState(p1)
}
