package com.briteto.babylog.cloud.supplements

/** What a feature action returns: its value, or the error whose message the screen shows. */
sealed interface FeatureResult<out T> {
    data class Success<T>(val value: T) : FeatureResult<T>
    data class Failure(val error: Exception) : FeatureResult<Nothing>
}
