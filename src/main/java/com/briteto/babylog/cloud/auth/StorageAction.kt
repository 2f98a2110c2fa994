package com.briteto.babylog.cloud.auth

/**
 * Runs a credential storage action, mapping any exception to a typed STORAGE failure so that
 * exception messages do not become auth state.
 */
internal suspend fun <T> storageAction(action: () -> T): T =
    try {
      action()
    } catch (exception: Exception) {
      // The caught exception is not attached as the cause, so its message goes no further.
      throw AuthException(AuthFailure.STORAGE)
    }
