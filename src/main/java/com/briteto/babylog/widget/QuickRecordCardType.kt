/*
 * Lists the card types a quick-record card can be set to, each with a wire string and a display
 * label.
 */
package com.briteto.babylog.widget

enum class QuickRecordCardType(
    val wire: String,
    val label: String
) {
    AUTO("auto", "自动"),
    FORMULA("formula", "配方奶"),
    BREAST_BOTTLE("breast_bottle", "母乳瓶喂"),
    NURSING("nursing", "亲喂"),
    WATER("water", "喝水"),
    DIAPER("diaper", "尿布"),
    SLEEP("sleep", "睡眠"),
    SOLID("solid", "辅食");

    /**
     * AUTO maps to null so the kind must be resolved elsewhere; every other type maps to the
     * resolved kind of the same name.
     */
    val explicitKind: QuickRecordResolvedKind?
        get() = when (this) {
            AUTO -> null
            FORMULA -> QuickRecordResolvedKind.FORMULA
            BREAST_BOTTLE -> QuickRecordResolvedKind.BREAST_BOTTLE
            NURSING -> QuickRecordResolvedKind.NURSING
            WATER -> QuickRecordResolvedKind.WATER
            DIAPER -> QuickRecordResolvedKind.DIAPER
            SLEEP -> QuickRecordResolvedKind.SLEEP
            SOLID -> QuickRecordResolvedKind.SOLID
        }

    companion object {
        fun fromWire(value: String?): QuickRecordCardType {
            // Null or unmatched input falls back to AUTO, so fromWire("bath") returns AUTO.
            return values().firstOrNull { it.wire == value } ?: AUTO
        }
    }
}
