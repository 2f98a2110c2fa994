/*
 * Enumerates the telemetry event kinds; each constant carries a lowercase snake_case wire string
 * spelling its own name, and because that string is stored separately, renaming a constant leaves
 * it unchanged.
 */
package com.briteto.babylog.telemetry

enum class TelemetryEvent(val wire: String) {
    APP_OPENED("app_opened"),
    LOGIN_COMPLETED("login_completed"),
    RECORD_ENTRY_OPENED("record_entry_opened"),
    RECORD_SAVE_STARTED("record_save_started"),
    RECORD_SAVED("record_saved"),
    RECORD_EDIT_SAVED("record_edit_saved"),
    RECORD_DELETED("record_deleted"),
    USER_FLOW_ERROR("user_flow_error"),
    FEATURE_ENTRY_VIEWED("feature_entry_viewed"),
    FEATURE_ENTRY_OPENED("feature_entry_opened"),
}
