package com.briteto.babylog.cloud.auth

/** A typed authentication failure with an optional retry delay in seconds. */
internal class AuthException(val reason: AuthFailure, val retryAfterSeconds: Int? = null) :
    Exception(reason.name)
