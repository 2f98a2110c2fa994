/*
 * Enumerates telemetry entry values, each paired with the snake_case string used on the wire.
 */
package com.briteto.babylog.telemetry

enum class TelemetryEntry(val wire: String) {
    HOME_RECORD("home_record"),
    TIMELINE("timeline"),
    STATS("stats"),
    GROWTH("growth"),
    SUPPLEMENTS("supplements"),
    FOOD_ARCHIVE("food_archive"),
    FAMILY("family"),
}
