/*
 * Decodes release JSON, ignoring unknown keys, and checks it with require, which throws
 * IllegalArgumentException on the first failed rule. Unpublished entries pass after the common
 * checks, while published ones also need explicit keys, version, hash, APK URL and timestamp.
 */
package com.briteto.babylog.updates

import java.net.URI
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

const val ANDROID_RELEASE_URL = "https://downloads.example/android/release.json"
const val ANDROID_INSTALL_URL = "https://downloads.example/android.html"

fun parseAndroidRelease(value: String): AndroidRelease {
    val unknownFieldJson = Json { ignoreUnknownKeys = true }
    val release = unknownFieldJson.decodeFromString(AndroidRelease.serializer(), value)
    require(release.schemaVersion == 1)
    require(release.channel == "cn-official")
    require(release.status in setOf("unpublished", "published"))
    require(release.notes.size <= 30)
    require(release.notes.all { it.length <= 500 && it.none(Char::isISOControl) })
    // Unpublished entries may leave every installation field null.
    if (release.status != "published") return release

    // Keep nullable response fields defaulted for ordinary deserialization, but
    // require published entries to explicitly provide every installation field.
    Json.parseToJsonElement(value).jsonObject
        .keys
        .containsAll(
            listOf(
                "versionName", "versionCode", "apkUrl", "sha256",
                "minSdk", "publishedAt", "notes"
            )
        )
        .let(::require)
    val versionName = release.versionName
    require(
        versionName != null && versionName.isNotBlank() && versionName.length <= 64 &&
            versionName.none(Char::isISOControl)
    )
    // A null versionCode or minSdk counts as 0 and so fails.
    require((release.versionCode ?: 0) > 0 && (release.minSdk ?: 0) >= 28)
    val sha256 = release.sha256
    require(sha256 != null && sha256.matches(Regex("[a-fA-F0-9]{64}")))
    require(isTrustedAndroidApkUrl(release.apkUrl))
    val published = release.publishedAt
    require(published != null && published.endsWith("Z"))
    // Only the exception matters: text that is not an ISO-8601 instant throws.
    Instant.parse(published)
    return release
}

/**
 * Returns false on null or any parse exception. "/android/../x.apk" matches the path pattern but
 * fails the dot-segment check.
 */
fun isTrustedAndroidApkUrl(value: String?): Boolean = runCatching {
    if (value == null) return@runCatching false
    val uri = URI(value)
    val path = uri.rawPath
    uri.scheme == "https" &&
        uri.host == "downloads.example" &&
        uri.port in setOf(-1, 443) &&
        uri.rawUserInfo == null &&
        uri.rawQuery == null && uri.rawFragment == null &&
        path.matches(Regex("/android/[A-Za-z0-9_./-]+\\.apk")) &&
        path.split('/').none { it == "." || it == ".." }
}.getOrDefault(false)
