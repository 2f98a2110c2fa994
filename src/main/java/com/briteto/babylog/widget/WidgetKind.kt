/*
 * Maps each widget kind to its wire string and back, giving null for unknown strings.
 */
package com.briteto.babylog.widget

enum class WidgetKind(val wire: String) {
    STATUS("status"),
    QUICK_RECORD("quick_record"),
    ;

    companion object {
        fun fromWire(value: String?): WidgetKind? = entries.firstOrNull { it.wire == value }
    }
}
