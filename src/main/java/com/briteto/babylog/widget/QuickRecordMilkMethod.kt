/*
 * Names the three milk feeding methods and maps each one to its resolved kind.
 */
package com.briteto.babylog.widget

enum class QuickRecordMilkMethod(
    val wire: String,
    val label: String
) {
    FORMULA("formula", "配方奶"),
    BREAST_BOTTLE("breast_bottle", "母乳瓶喂"),
    NURSING("nursing", "亲喂");

    val resolvedKind: QuickRecordResolvedKind
        get() = when (this) {
            FORMULA -> QuickRecordResolvedKind.FORMULA
            BREAST_BOTTLE -> QuickRecordResolvedKind.BREAST_BOTTLE
            NURSING -> QuickRecordResolvedKind.NURSING
        }

    companion object {
        /**
         * Unlike the card type lookup, this returns null on null or unmatched input.
         */
        fun fromWire(value: String?): QuickRecordMilkMethod? {
            return values().firstOrNull { it.wire == value }
        }
    }
}
