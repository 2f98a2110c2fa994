/*
 * Wraps a LocalViewModel as a no-argument function that calls its eraseAll.
 */
package com.briteto.babylog.ui

private class EraseAllAction(private val receiver: LocalViewModel) : () -> Unit {
    override fun invoke() = receiver.eraseAll()
}
