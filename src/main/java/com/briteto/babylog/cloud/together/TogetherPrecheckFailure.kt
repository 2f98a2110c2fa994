/*
 * Exception with a required message and a retryableSameIds flag that defaults to true.
 */
package com.briteto.babylog.cloud.together

internal class TogetherPrecheckFailure(
    override val message: String,
    val retryableSameIds: Boolean = true,
) : Exception(message)
