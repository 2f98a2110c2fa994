package com.briteto.babylog.widget

/**
 * For example, DETAILED with the name hidden is not stricter than PROTECTED with the name shown.
 */
data class WidgetPrivacySettings(
    val mode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    val hideBabyName: Boolean = false,
) {
    // Later modes in the enum hide more; hiding the name counts as stricter.
    fun isStricterOrEqual(previous: WidgetPrivacySettings): Boolean =
        mode.ordinal >= previous.mode.ordinal && (hideBabyName || !previous.hideBabyName)
}
