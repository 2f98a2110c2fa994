/*
 * Declares a per-account store for baby-pair preferences and an active-pair pointer, and builds
 * the keys it uses. Pair keys canonicalize and sort both ids, so either argument order gives the
 * same key. Every key starts with fingerprints of environment and user. Stored pointers are read
 * back through validatedOrderedPair, which keeps the given order. The factory returns
 * MemoryTogetherPreferenceStore when context is null and PreferencesTogetherPreferenceStore
 * otherwise.
 */
package com.briteto.babylog.cloud.together

import android.content.Context
import com.briteto.babylog.cloud.model.canonicalId

interface TogetherPreferenceStore {
    fun pairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
    ): TogetherPairPreference

    fun setPairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
        value: TogetherPairPreference,
    )

    fun activePair(environment: String, userId: String): List<String>?

    fun setActivePair(environment: String, userId: String, orderedBabyIds: List<String>)

    fun clearActivePair(environment: String, userId: String)

    fun clearAccount(environment: String, userId: String)

    fun clearAll()
}

/**
 * Canonicalizes both ids and throws IllegalArgumentException if they match, then returns them in
 * string order. If the canonical forms are "z" and "a", the result is ("a", "z").
 */
fun canonicalPairKey(
    firstBabyId: String,
    secondBabyId: String,
): Pair<String, String> {
    val first = firstBabyId.canonicalId()
    val second = secondBabyId.canonicalId()
    require(first != second) { "duplicate_together_pair" }
    return if (first < second) {
        first to second
    } else {
        second to first
    }
}

/**
 * Unlike canonicalPairKey, this keeps the caller's order. It throws IllegalArgumentException
 * unless there are exactly two ids with different canonical forms.
 */
fun validatedOrderedPair(babyIds: List<String>): List<String> {
    require(babyIds.size == 2) { "invalid_together_pair_size" }
    val first = babyIds[0].canonicalId()
    val second = babyIds[1].canonicalId()
    require(first != second) { "duplicate_together_pair" }
    return listOf(first, second)
}

// Lowercase hex SHA-256 of the UTF-8 bytes, so raw ids never appear in preference keys.
internal fun fingerprint(value: String): String {
    val bytes = value.toByteArray(Charsets.UTF_8)
    return java.security.MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { "%02x".format(it) }
}

internal fun accountPrefix(
    environment: String,
    userId: String,
): String {
    val environmentPart = fingerprint(environment)
    // Only the user id is canonicalized; the environment is hashed exactly as given.
    val userPart = fingerprint(userId.canonicalId())
    return "${environmentPart}_${userPart}_"
}

fun togetherPairPreferenceKey(
    environment: String,
    userId: String,
    firstBabyId: String,
    secondBabyId: String,
): String {
    val canonical = canonicalPairKey(firstBabyId, secondBabyId)
    val prefix = accountPrefix(environment, userId)
    // The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same input.
    val pairPart = fingerprint(canonical.first + '\u0000' + canonical.second)
    return "${prefix}pair_$pairPart"
}

fun togetherPointerKey(
    environment: String,
    userId: String,
): String = accountPrefix(environment, userId) + "pointer"

// Stored as "first,second"; anything that is not a valid distinct pair yields null.
internal fun parseStoredPointer(raw: String?): List<String>? {
    if (raw.isNullOrBlank()) return null
    val parts = raw.split(',')
    if (parts.size != 2) return null

    // runCatching turns the size or duplicate failure from validatedOrderedPair into null.
    return runCatching { validatedOrderedPair(parts) }.getOrNull()
}

fun togetherPreferenceStore(
    context: Context?,
    environment: String,
): TogetherPreferenceStore =
    if (context == null) {
        MemoryTogetherPreferenceStore()
    } else {
        PreferencesTogetherPreferenceStore(context, environment)
    }
