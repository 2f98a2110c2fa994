/*
 * Diaper outcomes, each carrying a Chinese display title.
 */
package com.briteto.babylog.domain

enum class DiaperKind(val title: String) {
    WET("尿湿"),
    DIRTY("便便"),
    MIXED("尿湿和便便"),
}
