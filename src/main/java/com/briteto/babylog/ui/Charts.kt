/*
 * Compose building blocks for a care log's screens: a segmented capsule selector, category chips,
 * metric tiles, a daily bar chart and a collapsible card, all coloured from BabyLogTheme.colors.
 * DailyBarChart only converts whole-number data and hands it to DailyValueBarChart. That chart
 * derives its axis ticks from the largest value and the optional target, chooses which day labels
 * fit, then draws axes, bars, value labels and a dashed target line on one Canvas. A null day is
 * drawn as a short dashed stub and adds a footnote below the chart.
 */
package com.briteto.babylog.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The OpenType "tnum" feature selects tabular figures, so every digit takes the same width and
 * changing numbers in a metric tile do not shift sideways.
 */
private val tabular = TextStyle(fontFeatureSettings = "tnum")

/**
 * Stateless segmented control: it highlights whichever option matches selectedIndex and only
 * reports taps through onSelect, so the caller must store the new index and pass it back. An index
 * outside the options list leaves every segment unhighlighted. Test tags are matched by position,
 * and options without a tag get none.
 */
@Composable
fun CapsuleSelector(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTags: List<String>? = null,
) {
    val colors = BabyLogTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colors.controlSurface)
            .padding(3.dp)
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // Weight 1f gives each option an equal share of the row whatever its label length, and
            // the 48dp minimum keeps every segment a usable touch target.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) colors.cardSurface else Color.Transparent)
                    .then(
                        if (selected) Modifier.border(
                            0.75.dp,
                            colors.hairline,
                            RoundedCornerShape(16.dp),
                        ) else Modifier
                    )
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    )
                    .then(testTags?.getOrNull(index)?.let { Modifier.testTag(it) } ?: Modifier)
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (selected) colors.brandAccent else colors.secondaryText,
                )
            }
        }
    }
}

/**
 * Chip whose colours depend on selection, the soft flag and the category tone. A selected,
 * non-soft chip gets a brand accent fill, foreground-coloured text and a check mark. A selected
 * soft chip gets the tone's soft fill with strong-toned text and no check mark. An unselected chip
 * is transparent, with text in the strong tone or in the brand accent when there is no category.
 */
@Composable
fun CategoryChip(
    label: String,
    category: CareCategory?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    soft: Boolean = false,
    enabled: Boolean = true,
    showIcon: Boolean = true,
) {
    val colors = BabyLogTheme.colors
    // Without a category there is no tone, so the colour choices below fall back to the brand
    // accent.
    val tone = category?.let(colors::tone)
    val containerColor = when {
        !selected -> Color.Transparent
        soft && tone != null -> tone.soft
        else -> colors.brandAccent
    }
    val contentColor = when {
        selected && !soft -> colors.brandAccentForeground
        tone != null -> tone.strong
        else -> colors.brandAccent
    }
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(containerColor)
            .selectable(selected, enabled = enabled, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon needs both a category and its tone. It has no content description because the
        // label text already names the chip.
        if (showIcon && category != null && tone != null) {
            Icon(
                category.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (selected && !soft) colors.brandAccentForeground else tone.strong,
            )
        }
        if (selected && !soft) {
            Text(
                text = "✓",
                color = colors.brandAccentForeground,
            )
        }
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = contentColor,
        )
    }
}

/**
 * Card showing a caption, a large value with an optional unit, and an optional note. Merging
 * descendants lets a screen reader announce all of them as one item rather than as separate texts.
 */
@Composable
fun MetricTile(
    caption: String,
    value: String,
    unit: String,
    note: String?,
    modifier: Modifier = Modifier,
) {
    val colors = BabyLogTheme.colors
    BabyLogCard(
        modifier = modifier.semantics(mergeDescendants = true) {},
        padding = PaddingValues(14.dp),
    ) {
        Text(
            caption,
            style = MaterialTheme.typography.labelMedium,
            color = colors.secondaryText,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, style = MaterialTheme.typography.headlineSmall.merge(tabular))
            // An empty unit adds nothing, and otherwise it is prefixed with a space, so a value of
            // 12 with unit "ml" reads "12 ml".
            if (unit.isNotEmpty()) {
                Text(
                    text = " $unit",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.secondaryText,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        if (note != null) {
            Text(
                note,
                style = MaterialTheme.typography.labelSmall,
                color = colors.secondaryText,
            )
        }
    }
}

/**
 * Adapter for whole-number data: values and target are widened to Double and no label formatter is
 * passed, so the delegate uses an integer axis and prints each bar's value with toInt.
 */
@Composable
fun DailyBarChart(
    values: List<Int?>,
    labels: List<String>,
    category: CareCategory,
    description: String,
    modifier: Modifier = Modifier,
    target: Int? = null,
    barHeight: Dp = 180.dp,
    unit: String = "",
    onBarClick: ((Int) -> Unit)? = null,
) {
    DailyValueBarChart(
        values = values.map { it?.toDouble() },
        labels = labels,
        category = category,
        description = description,
        modifier = modifier,
        target = target?.toDouble(),
        barHeight = barHeight,
        unit = unit,
        onBarClick = onBarClick,
    )
}

/**
 * Bar chart with one slot per entry in values. A null entry means an unrecorded day rather than
 * zero. Labels are laid out by their own count, so callers keep labels and values the same length.
 * Bar heights and the target line are scaled against ticks.last(), the top axis tick.
 */
@Composable
fun DailyValueBarChart(
    values: List<Double?>,
    labels: List<String>,
    category: CareCategory,
    description: String,
    modifier: Modifier = Modifier,
    target: Double? = null,
    barHeight: Dp = 180.dp,
    unit: String = "",
    labelFormatter: ((Double) -> String)? = null,
    emptyMessage: String? = null,
    onBarClick: ((Int) -> Unit)? = null,
) {
    val colors = BabyLogTheme.colors
    val tone = colors.tone(category)
    val density = LocalDensity.current
    // Supplying a formatter switches the axis to fractional ticks, and with it the value-label
    // clamping and overlap skipping further down.
    val integerAxis = labelFormatter == null
    val ticks = remember(values, target, integerAxis) {
        // Null entries are ignored, and an all-null or empty list yields 0. Folding the target
        // into the maximum keeps the target line inside the axis range, e.g. values up to 4 with
        // target 6 give an axis built for 6.
        val rawMaximum = values.filterNotNull().maxOrNull() ?: 0.0
        val maximum = maxOf(rawMaximum, target ?: 0.0)
        chartAxisTicks(
            minimum = 0.0,
            maximum = maximum,
            integer = integerAxis,
            minimumSpan = if (!integerAxis && maximum > 0) 0.2 else 1.0,
        )
    }
    val tickLabels = ticks.map { chartAxisLabel(it.toDouble()) }
    // With many days or large fonts only every other label is shown, counting back from the last day.
    val maximumLabelCount = if (labels.size > 10 || density.fontScale >= 1.3f) {
        // Counting from the last index keeps the final day labelled. With 14 labels, lastIndex 13
        // keeps indices 13, 11, 9 … 1 and drops index 0.
        labels.indices.filter { index -> (labels.lastIndex - index) % 2 == 0 }
    } else {
        labels.indices.toList()
    }
    val xAxisLabels = labels.mapIndexedNotNull { index, label ->
        if (!maximumLabelCount.contains(index)) return@mapIndexedNotNull null
        // Each label is placed at the centre of its slot as a fraction of plot width, e.g. index 2
        // of 7 sits at 2.5 / 7 ≈ 0.357.
        Pair((index + 0.5) / labels.size.coerceAtLeast(1), label)
    }
    // The paint is rebuilt only when the text colour or density changes. It both draws and
    // measures axis and value text, and it also goes to the tap handler.
    val xTextPaint = remember(colors.secondaryText, density) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.secondaryText.toArgb()
            textSize = with(density) { 12.sp.toPx() }
        }
    }
    Column(
        modifier = modifier.clearAndSetSemantics { contentDescription = description },
    ) {
        val pointerInputHandler = remember(
            onBarClick,
            xTextPaint,
            tickLabels,
            density,
            values,
        ) {
            // The handler receives the same paint, tick labels and density that chartPlot uses
            // when drawing, so taps are interpreted against matching geometry. The pointerInput
            // keys below restart gesture handling when the data, callback, ticks or density
            // change.
            DailyValueBarChartTapHandler(
                onDay = onBarClick,
                paint = xTextPaint,
                yLabels = tickLabels,
                density = density,
                values = values,
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight + if (density.fontScale >= 1.3f) 20.dp else 0.dp)
                .testTag("stats-chart-plot")
                .pointerInput(
                    values,
                    onBarClick,
                    ticks,
                    density,
                    block = pointerInputHandler,
                ),
        ) {
            val plot = chartPlot(
                size.width,
                size.height,
                xTextPaint,
                tickLabels,
                density.density,
                false,
                true,
            )
            drawChartAxes(
                plot = plot,
                ticks = ticks,
                xLabels = xAxisLabels,
                paint = xTextPaint,
                grid = colors.hairline,
                yTitle = unit,
                rightAxis = true,
            )
            // The plot width is split evenly per entry, and bars widen relative to their slot when
            // there are many days. Example: 700px across 7 values gives 100px slots and 46px bars,
            // while across 14 values it gives 50px slots and 28px bars.
            val slot = plot.width / values.size.coerceAtLeast(1)
            val barWidth = slot * if (values.size > 10) 0.56f else 0.46f
            var lastDrawnLabelEnd = Float.NEGATIVE_INFINITY
            values.forEachIndexed { index, value ->
                if (value == null) {
                    // An unrecorded day gets a dashed stub across the middle 40% of its slot, just
                    // above the baseline, so it is not mistaken for a zero-height bar.
                    val start = plot.left + index * slot + slot * 0.3f
                    val end = plot.left + index * slot + slot * 0.7f
                    drawLine(
                        color = colors.tertiaryText,
                        start = Offset(start, plot.bottom - 2f),
                        end = Offset(end, plot.bottom - 2f),
                        strokeWidth = 3f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                    )
                } else {
                    // Height is proportional to value over the top tick. Any positive value gets
                    // at least 3px so it stays visible, e.g. 0.1 on a 200px plot topped at 10
                    // computes 2px and is raised to 3px. Zero draws nothing.
                    val barScreenHeight = (plot.height * (value / ticks.last()).toFloat())
                        .coerceAtLeast(if (value > 0) 3f else 0f)
                    // The final entry is drawn at 40% opacity, setting it apart from the other
                    // bars.
                    val color = if (index == values.lastIndex) tone.tint.copy(alpha = 0.4f) else tone.tint
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(
                            x = plot.left + index * slot + (slot - barWidth) / 2f,
                            y = plot.bottom - barScreenHeight,
                        ),
                        size = Size(barWidth, barScreenHeight),
                        cornerRadius = CornerRadius(minOf(6.dp.toPx(), barWidth / 2f)),
                    )
                    // Without a formatter the value is truncated, so 2.7 prints as "2".
                    val valueText = labelFormatter?.invoke(value) ?: value.toInt().toString()
                    val textWidth = xTextPaint.measureText(valueText)
                    var valueTextX = plot.left + (index + 0.5f) * slot - textWidth / 2f
                    if (labelFormatter != null) {
                        // Formatted labels can be wider than their bar, so they are clamped to
                        // start at or after 0 and end by plot.right.
                        valueTextX = valueTextX.coerceIn(
                            0f,
                            (plot.right - textWidth).coerceAtLeast(0f),
                        )
                    }
                    // Integer labels are always drawn. A formatted label is skipped when it would
                    // start within 3dp of the previous drawn label's end. Because
                    // lastDrawnLabelEnd starts at negative infinity, the first label is never
                    // skipped.
                    val canDrawValueText = labelFormatter == null ||
                        valueTextX >= lastDrawnLabelEnd + 3.dp.toPx()
                    if (canDrawValueText) {
                        drawContext.canvas.nativeCanvas.drawText(
                            valueText,
                            valueTextX,
                            (plot.bottom - barScreenHeight - 4.dp.toPx())
                                .coerceAtLeast(xTextPaint.textSize),
                            xTextPaint,
                        )
                        lastDrawnLabelEnd = valueTextX + textWidth
                    }
                }
            }
            if (target != null) {
                // Because the target was folded into the axis maximum, target / top tick is
                // normally at most 1, which places the line inside the plot.
                val y = plot.position(0.0, target / ticks.last()).y
                drawLine(
                    color = colors.brandAccent.copy(alpha = 0.5f),
                    start = Offset(plot.left, y),
                    end = Offset(plot.right, y),
                    strokeWidth = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                )
            }
        }
        // The footnote appears only when some day is unrecorded, and emptyMessage replaces the
        // default wording.
        if (values.any { it == null }) {
            Text(
                text = emptyMessage ?: "短虚线表示当天未记录",
                style = MaterialTheme.typography.labelSmall,
                color = colors.secondaryText,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Card with a tappable header that shows or hides its content. The caller owns expanded and must
 * flip it inside onToggle. The header's trailing text and its accessibility click label both
 * switch between 收起 and 展开 with that state. The content is composed only while expanded.
 */
@Composable
fun ExpandableCard(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = BabyLogTheme.colors
    // The card's padding is zero so the clickable header spans the full card width, and the header
    // and content supply their own insets.
    BabyLogCard(modifier = modifier, padding = PaddingValues(0.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = if (expanded) "收起" else "展开",
                    role = Role.Button,
                    onClick = onToggle,
                )
                .heightIn(min = 52.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Text(
                text = if (expanded) "收起" else "展开",
                style = MaterialTheme.typography.labelMedium,
                color = colors.secondaryText,
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}
