/*
 * Suspend handler that takes a target set and a flag and does nothing.
 */
package com.briteto.babylog.cloud.together

internal class TogetherControllerTargetsHandler : suspend (Set<String>, Boolean) -> Unit {
    override suspend fun invoke(p1: Set<String>, p2: Boolean) = Unit
}
