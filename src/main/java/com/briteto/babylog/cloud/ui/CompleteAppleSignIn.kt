/*
 * Finishes Apple sign-in by handing the received URL to the auth repository.
 */
package com.briteto.babylog.cloud.ui

internal suspend fun CloudViewModel.completeAppleSignIn(url: String) {
    auth.completeAppleSignIn(url)
}
