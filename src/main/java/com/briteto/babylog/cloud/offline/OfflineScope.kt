/*
 * Names the environment, user and baby that offline data is kept under.
 */
package com.briteto.babylog.cloud.offline

data class OfflineScope(val environment: String, val userId: String, val babyId: String)
