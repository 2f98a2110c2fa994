/*
 * Holds the last feeding, nursing and water records, milk-method stats over a 72-hour window, and
 * today's totals, with each field defaulting to null, zero, false or empty. applyPrivacy gives a
 * copy trimmed to match the chosen privacy mode.
 */
package com.briteto.babylog.widget

import java.time.Instant

data class WidgetQuickRecordSummary(
    val lastFormulaAt: Instant? = null,
    val lastFormulaAmountMl: Int? = null,
    val lastBreastBottleAt: Instant? = null,
    val lastBreastBottleAmountMl: Int? = null,
    val lastNursingAt: Instant? = null,
    val lastNursingMinutes: Int? = null,
    val lastWaterAmountMl: Int? = null,
    val latestMilkMethod: QuickRecordMilkMethod? = null,
    val milk72h: Map<QuickRecordMilkMethod, MilkMethodWindowStat> = emptyMap(),
    val todayNursingMinutes: Int = 0,
    val todayBottleMl: Int = 0,
    val todaySleepMinutes: Int = 0,
    val todaySolidCount: Int = 0,
    val todayIncomplete: Boolean = false,
    val diaperPoopOnly: Boolean = false,
    val hasSolidRecord: Boolean = false,
    val ageMonths: Int? = null,
    val writable: Boolean = false,
) {
    /**
     * DETAILED returns this same instance. Both other modes build a fresh summary that keeps only
     * diaperPoopOnly and writable. Every other field falls back to its default, so a
     * lastFormulaAmountMl of 120 becomes null and a todaySleepMinutes of 90 becomes 0.
     */
    fun applyPrivacy(mode: WidgetPrivacyMode): WidgetQuickRecordSummary = when (mode) {
        WidgetPrivacyMode.DETAILED -> this
        WidgetPrivacyMode.PROTECTED -> WidgetQuickRecordSummary(
            diaperPoopOnly = diaperPoopOnly,
            writable = writable,
        )
        WidgetPrivacyMode.HIDDEN -> WidgetQuickRecordSummary(
            diaperPoopOnly = diaperPoopOnly,
            writable = writable,
        )
    }
}
