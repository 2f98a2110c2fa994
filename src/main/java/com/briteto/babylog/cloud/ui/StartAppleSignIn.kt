/*
 * Fetches the Apple sign-in URL from auth and hands it to open.
 */
package com.briteto.babylog.cloud.ui

internal suspend fun CloudViewModel.startAppleSignIn(open: (String) -> Unit) {
    open(auth.beginAppleSignIn())
}
