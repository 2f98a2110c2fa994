/*
 * Holds three related colors, tint, strong and soft, as one value.
 */
package com.briteto.babylog.ui

import androidx.compose.ui.graphics.Color

data class CareTone(
    val tint: Color,
    val strong: Color,
    val soft: Color,
)
