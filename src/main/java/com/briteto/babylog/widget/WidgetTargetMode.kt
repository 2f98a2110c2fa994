/*
 * Says whether a widget follows the current baby or a pinned one.
 */
package com.briteto.babylog.widget

enum class WidgetTargetMode(val wire: String) {
    FOLLOW_CURRENT("follow_current"),
    PINNED_BABY("pinned_baby"),
    ;

    companion object {
        fun fromWire(value: String?): WidgetTargetMode =
            entries.firstOrNull { it.wire == value } ?: FOLLOW_CURRENT
    }
}
