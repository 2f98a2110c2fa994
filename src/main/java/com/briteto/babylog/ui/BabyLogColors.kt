/*
 * Immutable bundle of app color tokens, with a lookup from each care category to its CareTone.
 */
package com.briteto.babylog.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/// アプリ独自の色トークンと、カテゴリごとの CareTone を保持する。
@Immutable
class BabyLogColors internal constructor(
    val dark: Boolean,
    val brandAccent: Color,
    val brandAccentForeground: Color,
    val brandCream: Color,
    val brandApricot: Color,
    val panelSurface: Color,
    val cardSurface: Color,
    val controlSurface: Color,
    val disabledSurface: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val hairline: Color,
    val information: Color,
    val informationSoft: Color,
    val warning: Color,
    val warningSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    private val tones: Map<CareCategory, CareTone>,
) {
    /// ホーム card の輪郭色。ダークとライトで別の値を使う。
    val homeCardOutline: Color
        get() = if (dark) Color(0xFF655B51) else Color(0xFFB8ADA1)

    /**
     * getValue throws NoSuchElementException if the tones map was built without an entry for this
     * category, so every CareCategory must be present.
     */
    fun tone(category: CareCategory): CareTone = tones.getValue(category)
}
