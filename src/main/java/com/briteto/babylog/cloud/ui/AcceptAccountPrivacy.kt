package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.auth.AuthState

// Binds the privacy consent state to the signed-in cloud account.
internal suspend fun CloudViewModel.acceptAccountPrivacy(user: AuthState.SignedIn) {
    // Only the user id is passed on; other sign-in fields are unused.
    privacy.bindCloudAccount(user.userId)
}
