package com.briteto.babylog.widget

/** How a widget sleep tap is matched to what the widget showed. */
enum class WidgetSleepTimeMode(val wire: String) {
    /** The tap applies only while the stored snapshot is the exact one the button was drawn from. */
    EXACT_SNAPSHOT("exact_snapshot");

    companion object {
        fun fromWire(value: String?): WidgetSleepTimeMode? = entries.firstOrNull { it.wire == value }
    }
}
