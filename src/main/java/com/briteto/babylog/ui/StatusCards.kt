/*
 * Renders the home dashboard's status surfaces in Compose: a compact row and a taller card, each
 * showing a category mark, caption, value and detail text. Both composables read the theme colors,
 * take the category's tone, and call flashFraction so that a new flashKey briefly thickens and
 * recolors the border. StatusCard also gets its border from statusCardOutline, which uses
 * activeCardOutline's contrast search for active cards. It reuses that same color for the dividers
 * around its bottom action strip.
 */
package com.briteto.babylog.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/**
 * The "tnum" font feature gives every digit the same width, so a value that changes over time does
 * not shift sideways; it is merged into both value styles below.
 */
private val tabular = TextStyle(fontFeatureSettings = "tnum")
/**
 * One shape is shared by clip, background and border, so the fill, the ripple and the outline all
 * follow the same rounded corners.
 */
private val cardShape = RoundedCornerShape(20.dp)

/** A one-shot pulse whenever a non-null [flashKey] arrives: jumps to 1, holds
 *  briefly, then fades back to 0. Otherwise 0. */
@Composable
private fun flashFraction(flashKey: Int?): Float {
    // remember keeps one Animatable across recompositions, so a running pulse is not reset to 0
    // each time the caller recomposes.
    val flash = remember { Animatable(0f) }
    // Keyed on flashKey: each new key cancels any running pulse and starts a fresh one, and
    // recomposing with the same key does not replay it. Switching to null snaps straight to 0,
    // which cuts a pulse off mid-fade.
    LaunchedEffect(flashKey) {
        if (flashKey == null) {
            flash.snapTo(0f)
            return@LaunchedEffect
        }
        flash.snapTo(1f)
        // One pulse lasts about 1.05 s: a 600 ms hold at full strength, then a 450 ms fade.
        delay(600)
        flash.animateTo(0f, tween(450))
    }
    // The value is read during composition, so the caller recomposes on every animation frame
    // while the pulse runs.
    return flash.value
}

/** The resting outline for an active card: the category tint if its contrast
 *  over the soft fill is at most 2.1:1, otherwise the blend between soft fill
 *  and tint where that contrast is first reached. */
private fun activeCardOutline(tone: CareTone): Color {
    // Ratio of the lighter to the darker relative luminance, each plus 0.05, measured against the
    // soft fill, so it is never below 1. For example, luminances 0.9 and 0.3 give 0.95 / 0.35 ≈
    // 2.71.
    fun contrast(color: Color): Float =
        (max(color.luminance(), tone.soft.luminance()) + 0.05f) /
            (min(color.luminance(), tone.soft.luminance()) + 0.05f)
    // A tint that already sits at or below the 2.1 limit is used as is, and no search runs.
    if (contrast(tone.tint) <= 2.1f) return tone.tint
    // Bisection over the blend fraction from soft (0) to tint (1). low always holds a fraction
    // that tested under 2.1, and high holds one that did not. The tint at 1 starts as high because
    // it failed the check above.
    var low = 0f
    var high = 1f
    // Twelve halvings narrow the interval to 1/4096 of the full blend range.
    repeat(12) {
        val mid = (low + high) / 2
        if (contrast(lerp(tone.soft, tone.tint, mid)) < 2.1f) low = mid else high = mid
    }
    // Returns high, the end of the final interval whose blend did not test below 2.1, rather than
    // the midpoint or low.
    return lerp(tone.soft, tone.tint, high)
}

/** Resolves a card's outline border color: the theme's card outline for idle
 *  cards, [activeCardOutline] for [active] cards, blended toward the
 *  category's strong tone by [flash]. */
fun statusCardOutline(
    colors: BabyLogColors,
    category: CareCategory,
    active: Boolean,
    flash: Float,
): Color {
    val tone = colors.tone(category)
    val base = if (active) activeCardOutline(tone) else colors.homeCardOutline
    // flash 0 keeps the resting color and flash 1 gives the strong tone. For example, 0.5 gives
    // the color halfway between them.
    return lerp(base, tone.strong, flash)
}

/** Dashboard row: category badge, caption, value with status pills, and
 *  detail text; optionally tappable as a whole. [pills] entries are
 *  (label, danger) — danger colors when the flag is set, warning colors
 *  otherwise. [flashKey] pulses the outline toward the category tint via
 *  [flashFraction]. */
@Composable
fun StatusRow(
    category: CareCategory,
    caption: String,
    value: String,
    detail: String,
    modifier: Modifier = Modifier,
    pills: List<Pair<String, Boolean>> = emptyList(),
    onClick: (() -> Unit)? = null,
    clickLabel: String? = null,
    flashKey: Int? = null,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    val flash = flashFraction(flashKey)
    // This row does not call statusCardOutline: its resting border is the hairline color whatever
    // the state. The border width jumps from 0.75 to 1.5 dp as soon as flash is above 0, while its
    // color fades smoothly. clickable comes after clip, so the ripple stays inside the rounded
    // corners, and before padding, so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(colors.cardSurface)
            .border(
                width = if (flash > 0f) 1.5.dp else 0.75.dp,
                color = lerp(colors.hairline, tone.tint, flash),
                shape = cardShape,
            )
            .then(
                if (onClick != null) Modifier.clickable(
                    onClickLabel = clickLabel,
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CareIconBadge(category = category, size = 40.dp)
        // weight(1f) gives the text column all of the width left after the 40 dp badge and the 12
        // dp gap.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = caption,
                style = MaterialTheme.typography.labelMedium,
                fontSize = 11.sp,
                color = colors.secondaryText,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = value,
                    style = MaterialTheme.typography.titleMedium.merge(tabular),
                )
                // Each pill's flag picks the danger colors when true and the warning colors when
                // false. An empty list leaves the value on its own.
                pills.forEach { (label, ist) ->
                    StatusPill(label, textColor = if (ist) colors.danger else colors.warning, backgroundColor = if (ist) colors.dangerSoft else colors.warningSoft)
                }
            }
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = colors.secondaryText,
            )
        }
    }
}

/** Home dashboard tile. An optional [footnote] follows the detail text, and
 *  [actions] split the bottom of the card into equal-width tap targets.
 *  [flashKey] pulses the card's outline accent via [flashFraction], matching
 *  [StatusRow] above. */
@Composable
fun StatusCard(
    category: CareCategory,
    caption: String,
    value: String,
    detail: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    footnote: String? = null,
    actions: List<StatusAction> = emptyList(),
    onClick: (() -> Unit)? = null,
    clickLabel: String? = null,
    flashKey: Int? = null,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    val flash = flashFraction(flashKey)
    // Computed once and used for the card border and for every divider in the action strip, so all
    // of them pulse together.
    val outline = statusCardOutline(colors, category, active, flash)

    // The 172 dp minimum height, together with SpaceBetween, pushes the action strip to the bottom
    // when the text content is shorter than that.
    Column(
        modifier = modifier
            .heightIn(min = 172.dp)
            .clip(cardShape)
            .background(if (active) tone.soft else colors.panelSurface)
            .border(width = if (flash > 0f) 1.5.dp else 1.dp, color = outline, shape = cardShape),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this upper column is clickable, so taps on the action buttons below never also fire
        // the card's onClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (onClick != null) Modifier.clickable(
                        onClickLabel = clickLabel,
                        role = Role.Button,
                        onClick = onClick,
                    ) else Modifier
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(tone.tint),
                )
                // Heading semantics let screen-reader users jump from card to card by caption.
                Text(
                    text = caption,
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.labelMedium,
                    fontSize = 11.sp,
                    color = colors.secondaryText,
                )
            }
            // Active cards draw the value in the category's strong tone, and idle cards draw it in
            // the brand accent.
            Text(
                text = value,
                style = MaterialTheme.typography.headlineSmall.merge(tabular),
                fontWeight = FontWeight.SemiBold,
                color = if (active) tone.strong else colors.brandAccent,
            )
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = colors.secondaryText,
            )
            // A null footnote adds no child, so the 4 dp spacing appears only between the texts
            // that are shown.
            footnote?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (active) tone.strong else colors.secondaryText,
                )
            }
        }
        // The top divider and the action strip appear only when there are actions; with an empty
        // list the card ends at the text column.
        if (actions.isNotEmpty()) {
            HorizontalDivider(thickness = 1.dp, color = outline)
            // IntrinsicSize.Min sets the row's height to its tallest action, so each
            // VerticalDivider spans the row instead of stretching to fill the available height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A divider goes before every action except the first, so n actions get n−1
                // dividers. With weight(1f), three actions each take a third of the width left
                // after the dividers.
                actions.forEachIndexed { index, action ->
                    if (index > 0) {
                        VerticalDivider(thickness = 1.dp, color = outline)
                    }
                    // A 48 dp minimum height keeps each action large enough to tap. A disabled
                    // action keeps its place in the row but ignores taps, and a test tag is
                    // attached only when the action has one.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clickable(
                                enabled = action.enabled,
                                role = Role.Button,
                                onClick = action.onClick,
                            )
                            .then(action.tag?.let { Modifier.testTag(it) } ?: Modifier)
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Disabled labels use the secondary text color in place of the strong
                        // tone, so they look inactive.
                        Text(
                            text = action.label,
                            style = MaterialTheme.typography.labelMedium,
                            color = if (action.enabled) tone.strong else colors.secondaryText,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
