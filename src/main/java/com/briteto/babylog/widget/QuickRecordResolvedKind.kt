/*
 * Enumerates the concrete record kinds, flagging the three milk kinds and naming the tracking
 * scope each one requires.
 */
package com.briteto.babylog.widget

enum class QuickRecordResolvedKind(
    val wire: String,
    val label: String
) {
    FORMULA("formula", "配方奶"),
    BREAST_BOTTLE("breast_bottle", "母乳瓶喂"),
    NURSING("nursing", "亲喂"),
    WATER("water", "喝水"),
    DIAPER("diaper", "尿布"),
    SLEEP("sleep", "睡眠"),
    SOLID("solid", "辅食");

    val isMilkFeeding: Boolean
        get() = this == FORMULA || this == BREAST_BOTTLE || this == NURSING

    /**
     * Water and solid food share the feeding scope with the milk kinds; diaper and sleep each have
     * their own scope.
     */
    val requiredTrackingScope: String
        get() = when (this) {
            FORMULA, BREAST_BOTTLE, NURSING, WATER, SOLID -> "feeding"
            DIAPER -> "diaper"
            SLEEP -> "sleep"
        }
}
