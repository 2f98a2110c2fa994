/*
 * Models one Android release record decoded with kotlinx.serialization.
 */
package com.briteto.babylog.updates

import kotlinx.serialization.Serializable

/**
 * Only schemaVersion, channel and status are required; absent fields decode to null, or to an
 * empty list for notes.
 */
@Serializable
data class AndroidRelease(
    val schemaVersion: Int,
    val channel: String,
    val status: String,
    val versionName: String? = null,
    val versionCode: Int? = null,
    val apkUrl: String? = null,
    val sha256: String? = null,
    val minSdk: Int? = null,
    val publishedAt: String? = null,
    val notes: List<String> = emptyList(),
)
