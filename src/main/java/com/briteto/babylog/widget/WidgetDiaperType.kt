/*
 * Maps each diaper type to its wire string and display label.
 */
package com.briteto.babylog.widget

enum class WidgetDiaperType(
    val wire: String,
    val label: String
) {
    WET("pee", "尿湿"),
    POOP("poop", "便便"),
    BOTH("both", "都有");

    companion object {
        /**
         * A null or unmatched wire value yields null.
         */
        fun fromWire(value: String?): WidgetDiaperType? = entries.firstOrNull { it.wire == value }
    }
}
