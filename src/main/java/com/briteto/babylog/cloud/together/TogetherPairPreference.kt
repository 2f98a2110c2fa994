/*
 * Maps pair preferences to and from wire strings. fromWire falls back to UNDECIDED for null or
 * unknown input.
 */
package com.briteto.babylog.cloud.together

enum class TogetherPairPreference(val wire: String) {
    UNDECIDED("undecided"),
    SINGLE("single"),
    TOGETHER("together");

    companion object {
        fun fromWire(value: String?): TogetherPairPreference = entries.firstOrNull { it.wire == value } ?: UNDECIDED
    }
}
