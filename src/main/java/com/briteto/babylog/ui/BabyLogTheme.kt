/*
 * Entry point for theme tokens: composition-local colors and the static spacing scale.
 */
package com.briteto.babylog.ui

import androidx.compose.runtime.Composable

object BabyLogTheme {
    val colors: BabyLogColors
        @Composable get() = LocalBabyLogColors.current

    val spacing: BabyLogSpacing
        get() = BabyLogSpacing
}
