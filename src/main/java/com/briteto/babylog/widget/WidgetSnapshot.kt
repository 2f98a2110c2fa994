/*
 * Carries one baby's widget data and derives privacy-reduced copies of it. applyPrivacy and
 * applyTogetherPrivacy each choose the name to show, then pass it with the mode to
 * applyPrivacyWithResolvedName, which returns a copy with fields stripped per mode while the
 * receiver stays unchanged. isStale checks generatedAt against a clock the caller supplies.
 */
package com.briteto.babylog.widget

import java.time.Duration
import java.time.Instant

data class WidgetSnapshot(
    val displayName: String,
    val ageText: String? = null,
    val loadState: WidgetSnapshotLoadState = WidgetSnapshotLoadState.READY,
    val bounded14d: Boolean = false,
    val lastMilk: WidgetMilkSummary? = null,
    val sleep: WidgetSleepSummary = WidgetSleepSummary(),
    val lastDiaper: WidgetDiaperSummary? = null,
    val lastSolidAt: Instant? = null,
    val lastWaterAt: Instant? = null,
    val canRecord: Boolean = false,
    val trackingFeeding: Boolean = true,
    val trackingSleep: Boolean = true,
    val trackingDiaper: Boolean = true,
    val quickRecord: WidgetQuickRecordSummary? = null,
    val generatedAt: Instant,
    /** The baby's canonical id; a sleep tap records for it. */
    val babyId: String = "",
) {
    /**
     * True only when strictly more than 30 minutes have passed, so exactly 30 minutes is still
     * fresh, and a generatedAt later than now gives a negative duration and is not stale.
     */
    fun isStale(now: Instant): Boolean =
        Duration.between(generatedAt, now) > STALE_THRESHOLD

    fun applyPrivacy(settings: WidgetPrivacySettings): WidgetSnapshot {
        val display = if (settings.hideBabyName) {
            REDACTED_BABY_NAME
        } else {
            // A blank or whitespace-only name falls back to the placeholder, so this path never
            // yields an empty title.
            displayName.trim().ifEmpty { REDACTED_BABY_NAME }
        }
        return applyPrivacyWithResolvedName(settings.mode, display)
    }

    /**
     * Together：隐藏姓名或姓名为空时，按 [ordinalIndex] 使用「老大」「老二」作为展示名。
     */
    fun applyTogetherPrivacy(
        settings: WidgetPrivacySettings,
        ordinalIndex: Int,
    ): WidgetSnapshot {
        val ordinalLabel = togetherRedactedName(ordinalIndex)
        val trimmed = displayName.trim()
        // The ordinal label is used when the name is hidden or blank; any other trimmed name,
        // including the single-baby placeholder itself, is shown as is.
        val display = when {
            settings.hideBabyName -> ordinalLabel
            !settings.hideBabyName && trimmed.isNotEmpty() && trimmed != REDACTED_BABY_NAME -> trimmed
            !settings.hideBabyName && trimmed.isNotEmpty() -> trimmed
            else -> ordinalLabel
        }
        return applyPrivacyWithResolvedName(settings.mode, display)
    }

    private fun applyPrivacyWithResolvedName(
        mode: WidgetPrivacyMode,
        resolvedName: String,
    ): WidgetSnapshot {
        // Each branch rebuilds quickRecord through its own applyPrivacy with the same mode; fields
        // a branch does not list, such as generatedAt, loadState, babyId and the tracking flags,
        // keep this snapshot's values.
        return when (mode) {
            WidgetPrivacyMode.DETAILED -> copy(
                displayName = resolvedName,
                quickRecord = quickRecord?.applyPrivacy(WidgetPrivacyMode.DETAILED),
            )

            // Protected keeps event times but drops age, amounts, durations and the diaper type.
            WidgetPrivacyMode.PROTECTED -> copy(
                displayName = resolvedName,
                ageText = null,
                lastMilk = lastMilk?.copy(amountMl = null, durationMinutes = null),
                lastDiaper = lastDiaper?.copy(diaperType = null),
                quickRecord = quickRecord?.applyPrivacy(WidgetPrivacyMode.PROTECTED),
            )

            // Hidden also clears bounded14d and canRecord and resets sleep to an empty summary, so
            // isSleeping reports false.
            WidgetPrivacyMode.HIDDEN -> copy(
                displayName = resolvedName,
                ageText = null,
                bounded14d = false,
                lastMilk = null,
                sleep = WidgetSleepSummary(),
                lastDiaper = null,
                lastSolidAt = null,
                lastWaterAt = null,
                canRecord = false,
                quickRecord = quickRecord?.applyPrivacy(WidgetPrivacyMode.HIDDEN),
            )
        }
    }

    /**
     * 不输出姓名等内容。
     */
    override fun toString(): String =
        "WidgetSnapshot(loadState=$loadState, generatedAt=$generatedAt, name=redacted)"

    companion object {
        const val REDACTED_BABY_NAME = "宝宝"
        /** Together 隐私模式的默认占位名。 */
        const val REDACTED_TOGETHER_FIRST_NAME = "老大"
        const val REDACTED_TOGETHER_SECOND_NAME = "老二"
        val STALE_THRESHOLD: Duration = Duration.ofMinutes(30)

        /**
         * Index 0 maps to the first label; every other index, including negatives and values above
         * 1, maps to the second.
         */
        fun togetherRedactedName(ordinalIndex: Int): String =
            if (ordinalIndex == 0) REDACTED_TOGETHER_FIRST_NAME else REDACTED_TOGETHER_SECOND_NAME
    }
}
