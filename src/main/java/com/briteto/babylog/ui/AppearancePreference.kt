/*
 * Appearance choices, each with a stored wire string and a display label; isDark turns a choice
 * plus the system flag into the dark or light decision.
 */
package com.briteto.babylog.ui

/// SYSTEM はシステムのダーク設定に従う。未知の wire 値は SYSTEM として扱う。
enum class AppearancePreference(val wire: String, val label: String) {
    SYSTEM("system", "跟随系统"),
    LIGHT("light", "浅色"),
    DARK("dark", "深色");

    fun isDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /**
         * A null value matches no entry and so also falls back to SYSTEM.
         */
        fun fromWire(value: String?): AppearancePreference =
            values().firstOrNull { it.wire == value } ?: SYSTEM
    }
}
