/*
 * Names each kind of sign-in failure; AuthException uses the constant's name as its message.
 */
package com.briteto.babylog.cloud.auth

internal enum class AuthFailure {
  DISABLED,
  INVALID_INPUT,
  REJECTED,
  RATE_LIMITED,
  NETWORK,
  INVALID_RESPONSE,
  SESSION_TIME_INVALID,
  STORAGE,
  SIGN_IN_REQUIRED,
  EXPIRED,
  SESSION_CHANGED,
  APPLE_NOT_CONFIGURED,
  INVALID_CALLBACK,
}
