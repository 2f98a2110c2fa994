/*
 * Records one queued cloud operation, scoped by environment, user and baby, with its route, body,
 * and local and base JSON.
 */
package com.briteto.babylog.cloud.offline

/**
 * When omitted, the trailing fields default to null, and wireReady defaults to true.
 */
data class CloudOutboxEntity(
    val environment: String,
    val userId: String,
    val babyId: String,
    val id: String,
    val eventId: String,
    val kind: String,
    val expectedVersion: Long?,
    val epoch: Long,
    val route: String,
    val body: String,
    val localJson: String,
    val baseJson: String?,
    val state: String,
    val attempted: Boolean,
    val createdMillis: Long,
    val remoteJson: String? = null,
    val retryAtMillis: Long? = null,
    val dependencyId: String? = null,
    val wireReady: Boolean = true
)
