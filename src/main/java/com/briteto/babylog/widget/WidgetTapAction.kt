/*
 * Lists the actions a widget tap can trigger, each tied to the lowercase wire string that fromWire
 * parses back to it.
 */
package com.briteto.babylog.widget

enum class WidgetTapAction(val wire: String) {
    OPEN_HOME("open_home"),
    RECORD_FEEDING("record_feeding"),
    RECORD_FORMULA("record_formula"),
    RECORD_BREAST_BOTTLE("record_breast_bottle"),
    RECORD_NURSING("record_nursing"),
    RECORD_WATER("record_water"),
    RECORD_DIAPER_PEE("record_diaper_pee"),
    RECORD_DIAPER_POOP("record_diaper_poop"),
    RECORD_DIAPER_BOTH("record_diaper_both"),
    RECORD_SOLID("record_solid"),
    RECORD_SLEEP("record_sleep"),
    RECORD_WAKE("record_wake"),
    RECORD_TOGETHER_FIRST_SLEEP("record_together_first_sleep"),
    RECORD_TOGETHER_FIRST_WAKE("record_together_first_wake"),
    RECORD_TOGETHER_SECOND_SLEEP("record_together_second_sleep"),
    RECORD_TOGETHER_SECOND_WAKE("record_together_second_wake"),
    ;

    companion object {
        /**
         * Unlike the other wire enums this returns null instead of a default for null or unmatched
         * input, so callers must handle it; matching is exact and case-sensitive, e.g.
         * "RECORD_WATER" gives null.
         */
        fun fromWire(value: String?): WidgetTapAction? = entries.firstOrNull { it.wire == value }
    }
}
