/*
 * Defines the widget's fixed colors, each pairing a light-theme color with a dark-theme one so
 * Glance can pick by the system mode. The entries fall into surfaces, text, and a strong and a
 * soft color for each activity.
 */
package com.briteto.babylog.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider

object WidgetPalette {
    /**
     * The first color is for light mode and the second for dark; all are fully opaque, and
     * surfaces step from panel to card to control.
     */
    val panelSurface: ColorProvider = ColorProvider(Color(0xFFF7F3EE), Color(0xFF211F1D))
    val cardSurface: ColorProvider = ColorProvider(Color(0xFFFFFFFF), Color(0xFF2C2926))
    val controlSurface: ColorProvider = ColorProvider(Color(0xFFEDE8E1), Color(0xFF3B3733))
    /**
     * Same pair as primaryText.
     */
    val brandAccent: ColorProvider = ColorProvider(Color(0xFF2B2520), Color(0xFFE0DAD2))
    val brandOnAccent: ColorProvider = ColorProvider(Color(0xFFFFFFFF), Color(0xFF24211E))
    val primaryText: ColorProvider = ColorProvider(Color(0xFF2B2520), Color(0xFFE0DAD2))
    val secondaryText: ColorProvider = ColorProvider(Color(0xFF655E57), Color(0xFFA8A29B))
    val tertiaryText: ColorProvider = ColorProvider(Color(0xFF82796F), Color(0xFF91877D))
    val hairline: ColorProvider = ColorProvider(Color(0xFFDED7CE), Color(0xFF51483F))
    /**
     * Strong colors are dark in light mode and bright in dark mode; soft ones are pale tints in
     * light mode and dim tones in dark mode.
     */
    val feedStrong: ColorProvider = ColorProvider(Color(0xFFAB590D), Color(0xFFE8A03C))
    val feedSoft: ColorProvider = ColorProvider(Color(0xFFF6E4CF), Color(0xFF4D3824))
    val sleepStrong: ColorProvider = ColorProvider(Color(0xFF52428C), Color(0xFFAD9EF5))
    val sleepSoft: ColorProvider = ColorProvider(Color(0xFFE7E3F7), Color(0xFF39324E))
    val diaperStrong: ColorProvider = ColorProvider(Color(0xFF0D6657), Color(0xFF52C4AA))
    val diaperSoft: ColorProvider = ColorProvider(Color(0xFFD9EFE8), Color(0xFF243F36))
    val solidStrong: ColorProvider = ColorProvider(Color(0xFFB84D0A), Color(0xFFEFB178))
    val solidSoft: ColorProvider = ColorProvider(Color(0xFFF8E3D2), Color(0xFF4E3428))
    val waterStrong: ColorProvider = ColorProvider(Color(0xFF245C7A), Color(0xFF9DD3EC))
    val waterSoft: ColorProvider = ColorProvider(Color(0xFFDCEBF4), Color(0xFF233849))
    val linkSand: ColorProvider = ColorProvider(Color(0xFF8A6A3F), Color(0xFFD9BC8F))
}
