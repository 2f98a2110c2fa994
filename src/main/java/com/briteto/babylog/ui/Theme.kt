/*
 * Builds the app's look from two hand-set color token sets, one light and one dark, each with its
 * own per-category tones. A Material 3 color scheme is derived from each set by pointing most
 * roles at token fields and filling the rest with fixed colors. BabyLogTheme uses one dark flag to
 * pick both the token set and the matching scheme. It publishes the tokens through
 * LocalBabyLogColors and passes the scheme, the shared typography and the shapes to MaterialTheme,
 * so the app tokens and Material values it exposes come from the same mode.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wraps three 0xAARRGGBB longs into Color values for one CareTone, in tint, strong, soft order;
 * the Long overload of Color reads the top byte as alpha, so each value passed here starts with FF
 * and stays opaque.
 */
private fun tone(tint: Long, strong: Long, soft: Long): CareTone {
    return CareTone(Color(tint), Color(strong), Color(soft))
}

/**
 * Arguments are positional, so their order must follow the BabyLogColors constructor exactly;
 * swapping two colors compiles without error and only shows on screen. The leading flag is false
 * here and true in DarkTokens.
 */
private val LightTokens = BabyLogColors(
    false,
    Color(0xFF2B2520),
    Color.White,
    Color(0xFFFDF2E3),
    Color(0xFFFEC07C),
    Color(0xFFF7F3EE),
    Color.White,
    Color(0xFFEDE8E1),
    Color(0xFFF3F0EB),
    Color(0xFF655E57),
    Color(0xFF82796F),
    Color(0xFFDED7CE),
    Color(0xFF35655F),
    Color(0xFFE3EAE4),
    Color(0xFF8A5300),
    Color(0xFFFBEBD3),
    Color(0xFFB42318),
    Color(0xFFFBE4DF),
    mapOf(
        CareCategory.FEED to tone(0xFFCC7E20, 0xFFAB590D, 0xFFF6E4CF),
        CareCategory.SOLID_FOOD to tone(0xFFB84D0A, 0xFFB84D0A, 0xFFF8E3D2),
        CareCategory.WATER to tone(0xFF327EA6, 0xFF245C7A, 0xFFDCEBF4),
        CareCategory.SLEEP to tone(0xFF7466CD, 0xFF52428C, 0xFFE7E3F7),
        CareCategory.DIAPER to tone(0xFF3AA790, 0xFF0D6657, 0xFFD9EFE8),
        CareCategory.MEDICATION to tone(0xFFC3638B, 0xFF963C5B, 0xFFF4E0E8),
        CareCategory.TEMPERATURE to tone(0xFFC65943, 0xFF9E3F2C, 0xFFF7E1DB),
        CareCategory.SYMPTOM to tone(0xFFD36D2A, 0xFF9C4A12, 0xFFF8E5D6),
        CareCategory.GROWTH to tone(0xFF5BA76C, 0xFF35683F, 0xFFE0EEE2),
        CareCategory.VACCINE to tone(0xFF9E64C8, 0xFF6E3F94, 0xFFEEE3F6),
        CareCategory.MILESTONE to tone(0xFFD39F13, 0xFF7D5C00, 0xFFF8EDCB),
        CareCategory.BATH to tone(0xFF4694C3, 0xFF2A6890, 0xFFDCEBF4),
        CareCategory.OTHER to tone(0xFFA17E4E, 0xFF2B2520, 0xFFEDE8E1)
    )
)

/**
 * Uses the same argument order and the same 13 categories in its tone map as LightTokens; several
 * dark tones, such as FEED and DIAPER, reuse one color for both tint and strong.
 */
private val DarkTokens = BabyLogColors(
    true,
    Color(0xFFE0DAD2),
    Color(0xFF24211E),
    Color(0xFF1E1B18),
    Color(0xFF4B3624),
    Color(0xFF211F1D),
    Color(0xFF2C2926),
    Color(0xFF3B3733),
    Color(0xFF302C28),
    Color(0xFFA8A29B),
    Color(0xFF91877D),
    Color(0xFF51483F),
    Color(0xFF91C2B7),
    Color(0xFF303B34),
    Color(0xFFF2C07A),
    Color(0xFF45341F),
    Color(0xFFFF9B8C),
    Color(0xFF4A2621),
    mapOf(
        CareCategory.FEED to tone(0xFFE8A03C, 0xFFE8A03C, 0xFF4D3824),
        CareCategory.SOLID_FOOD to tone(0xFFEFB178, 0xFFEFB178, 0xFF4E3428),
        CareCategory.WATER to tone(0xFF75BCDF, 0xFF9DD3EC, 0xFF233849),
        CareCategory.SLEEP to tone(0xFF8B7ED6, 0xFFAD9EF5, 0xFF39324E),
        CareCategory.DIAPER to tone(0xFF52C4AA, 0xFF52C4AA, 0xFF243F36),
        CareCategory.MEDICATION to tone(0xFFE07DA2, 0xFFEFA8C2, 0xFF4B303B),
        CareCategory.TEMPERATURE to tone(0xFFDE7055, 0xFFF0A08C, 0xFF4A2D25),
        CareCategory.SYMPTOM to tone(0xFFED8B45, 0xFFF4AE7A, 0xFF4A3220),
        CareCategory.GROWTH to tone(0xFF7DC48A, 0xFF9DD6A7, 0xFF283D2C),
        CareCategory.VACCINE to tone(0xFFB67FD6, 0xFFCDA6E6, 0xFF3D2F4A),
        CareCategory.MILESTONE to tone(0xFFF5CB32, 0xFFF5D266, 0xFF46391A),
        CareCategory.BATH to tone(0xFF5BAAD4, 0xFF8CC4E3, 0xFF233849),
        CareCategory.OTHER to tone(0xFFC4A87F, 0xFFF2EDE6, 0xFF39332D)
    )
)

/**
 * Roles tied to LightTokens follow any token edit, but the literal colors must be kept in step by
 * hand. surfaceTint is transparent so Material's tonal elevation adds no tint over elevated
 * surfaces, and cardSurface backs surfaceContainerLowest.
 */
private val LightColors = lightColorScheme(
    primary = LightTokens.brandAccent,
    onPrimary = LightTokens.brandAccentForeground,
    primaryContainer = LightTokens.brandCream,
    onPrimaryContainer = LightTokens.brandAccent,
    inversePrimary = Color(0xFFF2D4B6),
    secondary = LightTokens.information,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEBD8C2),
    onSecondaryContainer = LightTokens.brandAccent,
    tertiary = Color(0xFF8A4A16),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE3C4),
    onTertiaryContainer = Color(0xFF3D2108),
    background = LightTokens.panelSurface,
    onBackground = LightTokens.brandAccent,
    surface = LightTokens.panelSurface,
    onSurface = LightTokens.brandAccent,
    surfaceVariant = LightTokens.controlSurface,
    onSurfaceVariant = LightTokens.secondaryText,
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFF342E29),
    inverseOnSurface = Color(0xFFF7F1EA),
    error = LightTokens.danger,
    onError = Color.White,
    errorContainer = LightTokens.dangerSoft,
    onErrorContainer = Color(0xFF5C150D),
    outline = LightTokens.tertiaryText,
    outlineVariant = LightTokens.hairline,
    scrim = Color.Black,
    surfaceBright = Color(0xFFFFFDFA),
    surfaceContainer = Color(0xFFF3EEE8),
    surfaceContainerHigh = Color(0xFFFBF8F4),
    surfaceContainerHighest = LightTokens.controlSurface,
    surfaceContainerLow = Color(0xFFFBF8F4),
    surfaceContainerLowest = LightTokens.cardSurface,
    surfaceDim = Color(0xFFE6E0D8)
)

/**
 * Built the same way as LightColors, except that the card token backs surfaceContainer rather than
 * surfaceContainerLowest, so a composable using one of those container roles gets the card color
 * in only one mode.
 */
private val DarkColors = darkColorScheme(
    primary = DarkTokens.brandAccent,
    onPrimary = DarkTokens.brandAccentForeground,
    primaryContainer = Color(0xFF3A3029),
    onPrimaryContainer = DarkTokens.brandAccent,
    inversePrimary = Color(0xFF6B4A2E),
    secondary = DarkTokens.information,
    onSecondary = Color(0xFF0F2E29),
    secondaryContainer = DarkTokens.controlSurface,
    onSecondaryContainer = DarkTokens.brandAccent,
    tertiary = Color(0xFFF2B98A),
    onTertiary = Color(0xFF4A2808),
    tertiaryContainer = Color(0xFF5C3A1E),
    onTertiaryContainer = Color(0xFFFFE3C4),
    background = DarkTokens.panelSurface,
    onBackground = DarkTokens.brandAccent,
    surface = DarkTokens.panelSurface,
    onSurface = DarkTokens.brandAccent,
    surfaceVariant = DarkTokens.controlSurface,
    onSurfaceVariant = DarkTokens.secondaryText,
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFFEDE6DC),
    inverseOnSurface = Color(0xFF2B2520),
    error = DarkTokens.danger,
    onError = Color(0xFF5C150D),
    errorContainer = DarkTokens.dangerSoft,
    onErrorContainer = Color(0xFFFFDAD4),
    outline = DarkTokens.tertiaryText,
    outlineVariant = DarkTokens.hairline,
    scrim = Color.Black,
    surfaceBright = Color(0xFF3A342E),
    surfaceContainer = DarkTokens.cardSurface,
    surfaceContainerHigh = Color(0xFF302A25),
    surfaceContainerHighest = DarkTokens.controlSurface,
    surfaceContainerLow = Color(0xFF241F1C),
    surfaceContainerLowest = Color(0xFF171513),
    surfaceDim = Color(0xFF171513)
)

/**
 * Letter spacing is forced to 0.sp. For example, style(17, 26, FontWeight.Normal) gives 17sp text
 * on a 26sp line, about 1.53 times the size.
 */
private fun style(size: Int, line: Int, weight: FontWeight): TextStyle {
    return TextStyle(fontSize = size.sp, fontWeight = weight, letterSpacing = 0.sp, lineHeight = line.sp)
}

/**
 * Returns one of the two shared token objects rather than a new one, so code outside composition
 * gets the same instance that BabyLogTheme provides for that mode.
 */
fun babyLogPalette(dark: Boolean): BabyLogColors {
    return if (dark) DarkTokens else LightTokens
}

/**
 * Static local: reads are not tracked individually, so providing a different palette recomposes
 * the whole subtree below the provider. Code that reads it with no BabyLogTheme above gets
 * LightTokens.
 */
internal val LocalBabyLogColors = staticCompositionLocalOf { LightTokens }

/**
 * Sets every Material text role explicitly: bold for display and headline, semibold for title and
 * labelLarge, normal for body, and medium for the two smaller labels.
 */
val BabyLogTypography = Typography(
    displayLarge = style(40, 52, FontWeight.Bold),
    displayMedium = style(34, 44, FontWeight.Bold),
    displaySmall = style(30, 40, FontWeight.Bold),
    headlineLarge = style(28, 38, FontWeight.Bold),
    headlineMedium = style(24, 34, FontWeight.Bold),
    headlineSmall = style(22, 30, FontWeight.Bold),
    titleLarge = style(20, 28, FontWeight.SemiBold),
    titleMedium = style(17, 25, FontWeight.SemiBold),
    titleSmall = style(15, 22, FontWeight.SemiBold),
    bodyLarge = style(17, 26, FontWeight.Normal),
    bodyMedium = style(15, 23, FontWeight.Normal),
    bodySmall = style(13, 20, FontWeight.Normal),
    labelLarge = style(15, 21, FontWeight.SemiBold),
    labelMedium = style(13, 18, FontWeight.Medium),
    labelSmall = style(12, 17, FontWeight.Medium)
)

/** Text styles named by size role, for screens that ask for them outside the Material scale. */
object BabyLogType {
    // Same 15sp size as bodyMedium but on a 20sp line instead of 23sp, so wrapped lines sit
    // tighter.
    val Subheadline = style(15, 20, FontWeight.Normal)
    // Same 12sp size as labelSmall but normal weight on a 16sp line, where labelSmall is medium
    // weight on 17sp.
    val Caption1 = style(12, 16, FontWeight.Normal)
}

/**
 * Medium and large share a 20dp corner radius, so components using either role look alike.
 */
val BabyLogShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * darkTheme defaults to the system setting read during composition. Because one flag picks both
 * the token set and the Material scheme, the two stay matched, and content runs inside both the
 * provider and MaterialTheme, so it can read either.
 */
@Composable
fun BabyLogTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalBabyLogColors provides babyLogPalette(darkTheme)) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            shapes = BabyLogShapes,
            typography = BabyLogTypography,
            content = content
        )
    }
}
