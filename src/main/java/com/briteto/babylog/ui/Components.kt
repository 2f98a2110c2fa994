/*
 * Shared Jetpack Compose pieces for the record-keeping screens: badges, cards, tiles, banners,
 * chips, form rows, sheet headers and a time field, all colored from BabyLogTheme.colors and
 * spaced with BabyLogSpacing. CareIconBadge and BabyLogCard are the base pieces. QuickActionTile,
 * TimelineRecordRow, StatTile, EmptyState, RecordSummaryCard and RecordSheetHeader build on them,
 * and FormSection and SaveBar reuse SectionHeader and PrimaryActionButton. Only InfoSheetButton
 * and CollapsibleNote keep state of their own; every other piece takes its values as parameters
 * and reports taps through callbacks. Interactive pieces set semantic roles and selected or toggle
 * state, and several add test tags so they can be found by tag. The file-level opt-in covers the
 * experimental Material3 APIs used here, such as ModalBottomSheet.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.briteto.babylog.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Draws a category icon in the middle of a filled circle. The icon is 55% of the diameter, so the
 * default 44dp gives a 24.2dp icon. When active it uses the category tone's soft fill and strong
 * tint. When inactive it uses the disabled surface and secondary text color, which is how
 * QuickActionTile greys out a disabled action.
 */
@Composable
fun CareIconBadge(
    category: CareCategory,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    active: Boolean = true,
    icon: ImageVector = category.icon,
) {
    val tone = BabyLogTheme.colors.tone(category)
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (active) tone.soft else BabyLogTheme.colors.disabledSurface),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description, so screen readers skip it; the surrounding
        // element's text or click label has to carry the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.55f),
            tint = if (active) tone.strong else BabyLogTheme.colors.secondaryText,
        )
    }
}

/**
 * A full-width card with 20dp corners that lays out its content as a column. It becomes clickable
 * only when onClick or onLongClick is given. The optional color is never used as a fill; it only
 * tints the border, and surface sets the background.
 */
@Composable
fun BabyLogCard(
    modifier: Modifier = Modifier,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
    contentDescription: String? = null,
    padding: PaddingValues = PaddingValues(BabyLogSpacing.lg),
    onLongClick: (() -> Unit)? = null,
    longClickLabel: String? = null,
    surface: Color = BabyLogTheme.colors.cardSurface,
    bordered: Boolean = true,
    borderColor: Color? = null,
    borderWidth: Dp = 0.5.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = BabyLogTheme.colors
    val shape = RoundedCornerShape(20.dp)
    // combinedClickable needs a non-null onClick, so a card with only a long-press handler gets an
    // empty click lambda. contentDescription is used as the click label read by accessibility
    // services, not as a content description.
    val interactionModifier = if (onClick != null || onLongClick != null) {
            Modifier.combinedClickable(
                onClick = onClick ?: {},
                onClickLabel = contentDescription,
                onLongClick = onLongClick,
                onLongClickLabel = longClickLabel,
                role = Role.Button,
            )
        } else Modifier
    // The border color is the first non-null of: borderColor; color at alpha 0.36 in the dark
    // theme or 0.26 in the light theme; the theme hairline. For example, TimelineRecordRow passes
    // tone.tint as color, so in the light theme its border is that tint at 26% opacity.
    val accessibleBorderColor = borderColor
        ?: color?.copy(alpha = if (colors.dark) 0.36f else 0.26f)
        ?: colors.hairline
    // The order matters. clip comes before background, border and the click modifier, so the fill
    // and the press ripple stay inside the rounded shape. padding comes last, so it insets only
    // the content and the whole card surface still takes taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .then(if (bordered) Modifier.border(BorderStroke(borderWidth, accessibleBorderColor), shape) else Modifier)
            .then(interactionModifier)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * A tappable tile at least 92dp tall, with a category badge above a centered label of up to two
 * lines. The accessibility click label is label with "记录" in front. When enabled is false, clicks
 * are off, the badge is shown inactive and the label switches to secondary text.
 */
@Composable
fun QuickActionTile(
    label: String,
    category: CareCategory,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector = category.icon,
) {
    val colors = BabyLogTheme.colors
    val shape = MaterialTheme.shapes.medium
    Column(
        modifier = modifier
            .heightIn(min = 92.dp)
            .clip(shape)
            .background(colors.cardSurface)
            .border(1.dp, colors.homeCardOutline, shape)
            .clickable(enabled = enabled, onClickLabel = "记录$label", role = Role.Button, onClick = onClick)
            .padding(horizontal = BabyLogSpacing.xs, vertical = BabyLogSpacing.md),
        verticalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CareIconBadge(category = category, active = enabled, icon = icon)
        Text(
            text = label,
            color = if (enabled) colors.brandAccent else colors.secondaryText,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/**
 * Shows a title marked as an accessibility heading, with an optional smaller subtitle under it.
 * The text column takes all remaining width through weight(1f), which pushes the optional action
 * to the right edge at its own size.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            subtitle?.let {
                Text(
                    it,
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The action is invoked inside the Row, so whatever it emits becomes the last child of the
        // row.
        action?.invoke()
    }
}

/**
 * One entry in a vertical timeline. On the left is a 52dp rail with the time, a 7dp dot in the
 * tone color and a hairline running down. On the right is a BabyLogCard holding the badge, title,
 * detail, optional note lines and an optional action.
 */
@Composable
fun TimelineRecordRow(
    time: String,
    category: CareCategory,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    note: String? = null,
    noteDetail: String? = null,
    onEdit: (() -> Unit)? = null,
    cardModifier: Modifier = Modifier,
    onMore: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    // IntrinsicSize.Min makes the row as tall as the smallest height its tallest child needs. That
    // gives the rail a bounded height, so fillMaxHeight and the weighted hairline can stretch down
    // to the bottom of the card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(52.dp)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                time,
                modifier = Modifier.padding(top = 12.dp),
                color = colors.secondaryText,
                style = MaterialTheme.typography.labelMedium,
            )
            Box(
                modifier = Modifier
                    .padding(vertical = BabyLogSpacing.xs)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(tone.tint),
            )
            // weight(1f) gives the hairline whatever rail height is left after the time and the
            // dot, so the line grows or shrinks with the card's height.
            Box(
                Modifier
                    .width(1.dp)
                    .weight(1f)
                    .background(colors.hairline),
            )
        }
        // A tap calls onEdit and a long press calls onMore, each with a fixed accessibility label.
        // When both are null the card is not clickable. cardModifier decorates only the card,
        // while modifier applies to the whole row. The card's end padding narrows from md to xs
        // when an action slot is filled.
        BabyLogCard(
            modifier = cardModifier
                .weight(1f)
                .padding(vertical = BabyLogSpacing.xs),
            color = tone.tint,
            padding = PaddingValues(start = BabyLogSpacing.md, top = 10.dp, end = if (action != null) BabyLogSpacing.xs else BabyLogSpacing.md, bottom = 10.dp),
            onClick = onEdit,
            contentDescription = "编辑记录",
            onLongClick = onMore,
            longClickLabel = "更多操作",
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CareIconBadge(category = category, size = 42.dp)
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        title,
                        color = colors.brandAccent,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        detail,
                        color = colors.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // note and noteDetail are optional lines stacked under detail in smaller sizes
                    // (12sp and 10sp). Only note gets extra top spacing.
                    if (note != null) Text(
                        note,
                        modifier = Modifier.padding(top = BabyLogSpacing.xs),
                        color = colors.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 12.sp,
                    )
                    noteDetail?.let {
                        Text(
                            it,
                            color = colors.secondaryText,
                            fontSize = 10.sp,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                action?.invoke()
            }
        }
    }
}

/**
 * Single-line text inside a capsule. clip comes before background so the fill is rounded, and
 * padding comes after so the text is inset inside the fill.
 */
@Composable
fun StatusPill(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = BabyLogTheme.colors.secondaryText,
    backgroundColor: Color = BabyLogTheme.colors.controlSurface,
) {
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(backgroundColor)
            .padding(horizontal = BabyLogSpacing.sm, vertical = BabyLogSpacing.xxs),
        color = textColor,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/**
 * A compact card with a 40dp badge, a secondary label, a bold 15sp value and optional subtitle and
 * note lines. It passes no click handler and no color, so the card is not interactive and its
 * border falls back to the hairline.
 */
@Composable
fun StatTile(
    label: String,
    value: String,
    category: CareCategory,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    note: String? = null,
) {
    val colors = BabyLogTheme.colors
    BabyLogCard(modifier = modifier, padding = PaddingValues(BabyLogSpacing.md)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CareIconBadge(category = category, active = true, size = 40.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    label,
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    value,
                    color = colors.brandAccent,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                    fontWeight = FontWeight.Bold,
                )
                subtitle?.let {
                    Text(
                        it,
                        color = colors.secondaryText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                note?.let {
                    Text(
                        it,
                        color = colors.secondaryText,
                        fontSize = 10.sp,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * The four severities a StatusBanner can take; each one picks the banner's colors and icon.
 */
enum class BannerTone { INFO, SUCCESS, WARNING, ERROR }

@Composable
fun StatusBanner(
    message: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.INFO,
    actionLabel: String? = null,
    actionEnabled: Boolean = true,
    onAction: (() -> Unit)? = null,
) {
    val colors = BabyLogTheme.colors
    // Each tone maps to a triple of foreground, background and icon. INFO uses brand accent on the
    // control surface, and it is the only tone whose message text is drawn in secondaryText
    // instead of the foreground color.
    val (fg, bg, icon) = when (tone) {
        BannerTone.INFO -> Triple(colors.brandAccent, colors.controlSurface, Icons.Rounded.Info)
        BannerTone.SUCCESS -> Triple(colors.information, colors.informationSoft, Icons.Rounded.CheckCircle)
        BannerTone.WARNING -> Triple(colors.warning, colors.warningSoft, Icons.Rounded.CloudOff)
        BannerTone.ERROR -> Triple(colors.danger, colors.dangerSoft, Icons.Rounded.ErrorOutline)
    }
    // With no action, mergeDescendants joins the icon and text into one node, so the banner is
    // read as a single message. With an action, the children stay separate, so the button keeps
    // its own focus. The end padding narrows to xs when an action is present.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(bg)
            .semantics(mergeDescendants = onAction == null) {
                // A polite live region asks screen readers to announce changes to the banner
                // without interrupting speech that is already playing.
                liveRegion = LiveRegionMode.Polite
            }
            .padding(
                start = BabyLogSpacing.md,
                top = BabyLogSpacing.sm,
                end = if (onAction != null) BabyLogSpacing.xs else BabyLogSpacing.md,
                bottom = BabyLogSpacing.sm,
            ),
        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        Text(message, color = if (tone == BannerTone.INFO) colors.secondaryText else fg, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        // The button appears only when both actionLabel and onAction are set. actionEnabled can
        // disable the button while keeping it visible.
        if (actionLabel != null && onAction != null) {
            TextButton(
                onClick = onAction,
                enabled = actionEnabled,
                colors = ButtonDefaults.textButtonColors(contentColor = fg),
            ) { Text(actionLabel) }
        }
    }
}

/**
 * A centered placeholder with a 56dp badge (category OTHER by default), a title, an optional
 * subtitle and an optional action. The extra xs spacers add to the sm arrangement spacing,
 * widening the gaps before the title and before the action.
 */
@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    category: CareCategory = CareCategory.OTHER,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = BabyLogSpacing.xxl, vertical = BabyLogSpacing.section),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
    ) {
        CareIconBadge(category = category, size = 56.dp)
        Spacer(modifier = Modifier.height(BabyLogSpacing.xs))
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        subtitle?.let {
            Text(
                it,
                color = BabyLogTheme.colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        action?.let {
            Spacer(modifier = Modifier.height(BabyLogSpacing.xs))
            it()
        }
    }
}

/**
 * A capsule-shaped tab for choosing a baby, at least 48dp tall and announced with the Tab role and
 * selected state. A selected chip inverts its colors: accent fill with accent-foreground text and
 * avatar.
 */
@Composable
fun BabyAvatarChip(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = BabyLogTheme.colors
    val contentColor = if (selected) colors.brandAccentForeground else colors.brandAccent
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(if (selected) colors.brandAccent else colors.cardSurface)
            .border(0.75.dp, if (selected) colors.brandAccent else colors.hairline, CircleShape)
            .clickable(enabled = enabled, role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(start = 4.dp, top = 4.dp, end = 14.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (selected) colors.brandAccentForeground.copy(alpha = 0.18f) else colors.brandCream),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the first character of the trimmed name. A blank or whitespace-only
            // name trims to an empty string, so "宝" is shown instead.
            Text(name.trim().take(1).ifEmpty { "宝" }, color = contentColor, style = MaterialTheme.typography.labelLarge)
        }
        // The full name stays on one line and ends with an ellipsis when it is too long for the
        // chip.
        Text(name, color = contentColor, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A full-width filled button whose minimum height is BabyLogSpacing.actionHeight.
 */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = BabyLogSpacing.actionHeight),
    ) { Text(text) }
}

/**
 * The outlined partner of PrimaryActionButton, with a hairline border. It has the same width and
 * minimum height, so the two line up when placed together.
 */
@Composable
fun SecondaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        border = BorderStroke(1.dp, BabyLogTheme.colors.hairline),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = BabyLogSpacing.actionHeight),
    ) { Text(text) }
}

/**
 * A small 11sp label after a 6dp dot in the category tone, marked as a heading so screen readers
 * can jump to it. The label's weight pushes the optional action to the end of the row.
 */
@Composable
fun CategoryKicker(
    label: String,
    category: CareCategory,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(BabyLogTheme.colors.tone(category).tint),
        )
        Text(
            label,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            color = BabyLogTheme.colors.secondaryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
        action?.invoke()
    }
}

/**
 * A 20dp check circle inside a clickable area of at least 48dp. To accessibility services it is a
 * checkbox that uses label as its description, plus an on/off state and a fixed state text. The
 * component never flips recorded itself; onClick must lead the caller to pass the new value.
 */
@Composable
fun CircleRecordState(
    recorded: Boolean,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The unrecorded outline always uses the MEDICATION tone's tint, whatever the record is.
    val userAccent = BabyLogTheme.colors.tone(CareCategory.MEDICATION).tint
    // This color is hard-coded rather than taken from BabyLogTheme, so it stays the same in the
    // light and dark themes.
    val completedColor = Color(0xFF35683F)
    Box(
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Checkbox, onClick = onClick)
            .semantics(mergeDescendants = false) {
                contentDescription = label
                toggleableState = if (recorded) ToggleableState.On else ToggleableState.Off
                stateDescription = if (recorded) "今日已记录" else "尚未记录"
            },
        contentAlignment = Alignment.Center,
    ) {
        // When recorded, the circle is filled and its border uses the completed color, with a
        // white check on top. Otherwise it is transparent with a 1.5dp accent outline.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(if (recorded) completedColor else Color.Transparent)
                .border(1.5.dp, if (recorded) completedColor else userAccent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (recorded) {
                Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(15.dp))
            }
        }
    }
}

/**
 * An info icon button that opens a modal bottom sheet showing title, text and optional extra
 * content. Whether the sheet is open is kept with remember, not rememberSaveable, so the flag
 * resets to closed when the activity is recreated.
 */
@Composable
fun InfoSheetButton(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    var showSheet by remember { mutableStateOf(false) }
    IconButton(onClick = { showSheet = true }, modifier = modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)) {
        // The content description adds a fixed suffix to title, so each info button is announced
        // along with its topic.
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = "$title，说明",
            modifier = Modifier.size(18.dp),
            tint = BabyLogTheme.colors.secondaryText,
        )
    }
    if (showSheet) {
        // skipPartiallyExpanded opens the sheet fully. Any dismissal clears the flag, which takes
        // the sheet out of composition.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = BabyLogSpacing.lg, vertical = BabyLogSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.xs),
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    text,
                    color = BabyLogTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Passing this gives content the sheet Column's scope, so it can use ColumnScope
                // modifiers. The trailing xxl spacer keeps the last line away from the bottom
                // edge.
                content?.invoke(this)
                Spacer(Modifier.height(BabyLogSpacing.xxl))
            }
        }
    }
}

/**
 * Places a SectionHeader above the body with sm spacing. The body runs in the Column's scope.
 */
@Composable
fun FormSection(
    title: String,
    subtitle: String? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
    ) {
        SectionHeader(title, subtitle = subtitle)
        body()
    }
}

@Composable
fun ChoiceTiles(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    category: CareCategory,
    enabled: Boolean = true,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    // Each option is a (key, label) pair; the tiles share the row width equally and the key of
    // the tapped tile goes to onSelect.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
    ) {
        // A tile is highlighted when its key equals selected. If selected matches no key, no tile
        // is highlighted; duplicate keys would highlight every match. Each tile is tagged
        // "choice-" plus its key, and its label color is chosen in order: secondary when disabled,
        // otherwise tone.strong when selected, otherwise brand accent.
        options.forEach { (key, label) ->
            val isSelected = key == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(MaterialTheme.shapes.small)
                    .background(if (isSelected) tone.soft else colors.controlSurface)
                    .border(1.dp, if (isSelected) tone.strong else colors.hairline, MaterialTheme.shapes.small)
                    .clickable(enabled = enabled, role = Role.RadioButton) { onSelect(key) }
                    .semantics { this.selected = isSelected }
                    .testTag("choice-$key")
                    .padding(horizontal = BabyLogSpacing.xs, vertical = BabyLogSpacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (!enabled) colors.secondaryText else if (isSelected) tone.strong else colors.brandAccent,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
fun SaveBar(
    label: String,
    onSave: () -> Unit,
    enabled: Boolean = true,
    deleteLabel: String? = null,
    onDelete: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Delete shows only with both a label and a callback.
        if (deleteLabel != null && onDelete != null) {
            TextButton(
                onClick = onDelete,
                modifier = Modifier.testTag("record-delete"),
                colors = ButtonDefaults.textButtonColors(contentColor = BabyLogTheme.colors.danger),
            ) { Text(deleteLabel) }
        }
        // The save button is weighted to fill the rest of the row, so it takes the full width when
        // there is no delete button. enabled affects only save; the delete button stays enabled.
        PrimaryActionButton(label, onSave, Modifier.weight(1f).testTag("record-save"), enabled = enabled)
    }
}

/**
 * A non-clickable card whose border is tinted by the category tone through the color parameter. It
 * shows a 36dp badge next to one line of text that fills the remaining width.
 */
@Composable
fun RecordSummaryCard(category: CareCategory, text: String) {
    BabyLogCard(color = BabyLogTheme.colors.tone(category).tint, padding = PaddingValues(BabyLogSpacing.md)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CareIconBadge(category = category, size = 36.dp)
            Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        }
    }
}

@Composable
fun CollapsibleNote(
    value: String,
    edit: @Composable ColumnScope.() -> Unit,
) {
    // A note that already has text opens expanded; an empty one starts as a single row.
    var expanded by rememberSaveable { mutableStateOf(value.isNotBlank()) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm)) {
        TextButton(onClick = { expanded = !expanded }, modifier = Modifier.testTag("note-toggle")) {
            // The label is chosen in order: the collapse text when expanded; otherwise the
            // add-note prompt when the value is blank; otherwise a one-line preview of the note
            // ending in an ellipsis. The saveable flag reads value only when first created, so
            // later changes to value do not reopen the note.
            Text(if (expanded) "收起备注" else if (value.isBlank()) "添加备注" else "备注：$value", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The edit content is composed only while the note is expanded, so its fields leave
        // composition when the note collapses.
        if (expanded) edit()
    }
}

/**
 * A header row with a cancel button, a 32dp badge and a title marked as a heading. enabled affects
 * only the cancel button.
 */
@Composable
fun RecordSheetHeader(
    title: String,
    category: CareCategory,
    onCancel: () -> Unit,
    enabled: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BabyLogSpacing.sm, vertical = BabyLogSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel, enabled = enabled, modifier = Modifier.testTag("record-cancel")) { Text("取消") }
        CareIconBadge(category = category, size = 32.dp)
        Text(title, modifier = Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // The whole row toggles, so the switch itself takes no separate click.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = BabyLogSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // toggleable calls onCheckedChange with the opposite of checked. The row stores no state,
        // so the switch moves only after the caller passes the new value back.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Forwards to SettingsRow, passing enabled as active and subtitle as given, null included.
 */
@Composable
internal fun SettingsNavigationRow(
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    enabled: Boolean = true,
) = SettingsRow(title, onClick = onClick, subtitle = subtitle, active = enabled)

/**
 * A capsule text chip that inverts to accent fill with accent-foreground text when selected. Its
 * semantics report the Button role and the selected state.
 */
@Composable
internal fun PresetChip(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = BabyLogTheme.colors
    // clickable comes before heightIn and padding, so the whole area responds to taps: at least
    // 48dp tall, padding included.
    Text(
        text = label,
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) colors.brandAccent else colors.controlSurface)
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = BabyLogSpacing.sm),
        color = if (selected) colors.brandAccentForeground else colors.brandAccent,
        style = MaterialTheme.typography.labelMedium,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T : Enum<T>> FilterChipRow(
    options: List<T>,
    selected: String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable (T) -> Unit,
) {
    // selected holds the enum name, as the editors keep it in saveable text.
    FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm)) {
        // FlowRow wraps the chips onto new lines once the width runs out. A chip is selected when
        // its enum name equals selected, and each chip is tagged "chip-" plus its name. A tap
        // always sends that option to onSelect, with no deselect step.
        options.forEach { option ->
            FilterChip(
                selected = option.name == selected,
                onClick = { onSelect(option) },
                label = { label(option) },
                modifier = Modifier.testTag("chip-${option.name}"),
                enabled = enabled,
            )
        }
    }
}

/** The minutes-ago presets under a record time; 0 is now. */
private val recordTimePresets: List<Pair<Number, String>> =
    listOf(0 to "现在", 5 to "5分钟前", 15 to "15分钟前", 30 to "半小时前", 60 to "1小时前")

/**
 * A single-line text field for the record time, with a horizontal row of preset chips under it.
 * The row never parses value; the text field passes raw edits straight to onValueChange. The
 * testTag parameter tags the text field and is also passed on to the preset builder.
 */
@Composable
fun RecordTimeRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    format: DateTimeFormatter,
    testTag: String,
    enabled: Boolean = true,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm)) {
        OutlinedTextField(
            value,
            onValueChange,
            Modifier.fillMaxWidth().testTag(testTag),
            enabled = enabled,
            singleLine = true,
            label = { Text(label) },
        )
        // The preset builder is created again on every composition and then called once for each
        // preset index.
        val preset = RecordTimePresetItem(recordTimePresets, enabled, testTag, onValueChange, RecordTimeRowNow, zone, format)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // items(count) composes presets lazily by index; this passes each item's LazyItemScope
            // to the builder.
            items(recordTimePresets.size) { index -> preset(this, index) }
        }
    }
}

/**
 * Reads [text] with [formatter] and names its day relative to [today]: "今天 08:30", "昨天 22:10",
 * or "3月5日 09:00". Text the formatter cannot read comes back unchanged.
 */
fun friendlyRecordTime(text: String, formatter: DateTimeFormatter, today: LocalDate): String {
    // The text is trimmed before parsing. Any parse failure, including a formatter with no date
    // fields, becomes null through runCatching, and the original untrimmed text is returned.
    val time = runCatching { LocalDateTime.parse(text.trim(), formatter) }.getOrNull() ?: return text
    // The date is matched by equality: today's date gets the "today" word and the day before gets
    // "yesterday". Every other date, future ones included, is formatted by
    // ParentDateText.shortDate.
    val day = when (time.toLocalDate()) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> ParentDateText.shortDate(time.toLocalDate())
    }
    // The day text and the time of day are joined with a single space.
    return "$day ${ParentDateText.time(time.toLocalTime())}"
}
