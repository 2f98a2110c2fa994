/*
 * Maps stored feed-type strings to milk types that carry display labels.
 */
package com.briteto.babylog.widget

enum class WidgetMilkType(val wire: String, val label: String) {
    FORMULA("formula", "配方奶"),
    BREAST("breast", "母乳"),
    NURSING("nursing", "亲喂"),
    OTHER("other", "喂奶");

    companion object {
        /**
         * Unmatched or null values give null, not OTHER.
         */
        fun fromWire(value: String?): WidgetMilkType? = entries.firstOrNull { it.wire == value }
    }
}
