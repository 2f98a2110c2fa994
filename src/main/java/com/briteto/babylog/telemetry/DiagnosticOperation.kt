/*
 * App operations that spans, frame counts and captured errors are tagged with, each paired with
 * its snake_case wire string.
 */
package com.briteto.babylog.telemetry

enum class DiagnosticOperation(val wire: String) {
    APP_START("app_start"),
    LOGIN("login"),
    RECORD_CREATE("record_create"),
    RECORD_EDIT("record_edit"),
    RECORD_DELETE("record_delete"),
    CLOUD_SYNC("cloud_sync"),
    HOME_READY("home_ready"),
    TIMELINE_LOAD("timeline_load"),
    STATS_LOAD("stats_load"),
    GROWTH_LOAD("growth_load"),
    SHARED_SETTINGS("shared_settings"),
    NOTIFICATION("notification"),
    APP_SHELL("app_shell"),
}
