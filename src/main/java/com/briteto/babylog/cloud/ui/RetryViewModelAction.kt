/*
 * Wraps a CloudViewModel as a no-argument function calling its retry.
 */
package com.briteto.babylog.cloud.ui

private class RetryViewModelAction(private val receiver: CloudViewModel) : () -> Unit {
  override fun invoke() {
    receiver.retry()
  }
}
