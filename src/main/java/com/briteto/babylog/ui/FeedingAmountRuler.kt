/*
 * Draws a horizontal tick ruler that lets the user set a feeding amount by dragging, with
 * accessibility actions as an alternative input. While idle, the ruler centres on the parsed
 * value, or on the anchor if the value is empty or unparseable. During a drag, it centres on a
 * position derived from the value captured at drag start plus the accumulated drag distance. Each
 * drag delta goes through FeedingAmountInput.scrub, and the result is pushed out through
 * onValueChange. A drag started under one revision stops editing once revision changes.
 */
package com.briteto.babylog.ui

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor

@Composable
internal fun FeedingAmountRuler(
    value: String,
    onValueChange: (String) -> Unit,
    onAccessibleChange: (String) -> Unit,
    unit: String,
    step: Int,
    anchor: Int,
    maximum: Int,
    allowsFraction: Boolean,
    enabled: Boolean,
    label: String,
    tag: String,
    lineColor: Color,
    revision: Int,
    onInteractionStart: () -> Unit,
) {
    // These are rememberUpdatedState holders, so the long-lived gesture and semantics lambdas read
    // the latest value and callbacks without restarting pointerInput.
    val currentValue = rememberUpdatedState(value)
    val currentRevision = rememberUpdatedState(revision)
    // This holds the revision captured at drag start. While it differs from currentRevision, drag
    // deltas are ignored and nothing is written back on cancel or teardown.
    val gestureRevision = remember { mutableIntStateOf(0) }
    val currentStart = rememberUpdatedState(onInteractionStart)
    val currentInput = rememberUpdatedState(onValueChange)
    val currentPreviewInput = rememberUpdatedState(onAccessibleChange)
    val density = LocalDensity.current.density
    val focusManager = LocalFocusManager.current
    val haptics = rememberHaptics()
    // Non-null only during a drag, where it holds the value from drag start. Its presence switches
    // both the position calculation and the restore logic.
    var dragBase by remember { mutableStateOf<String?>(null) }
    var previewValue by remember { mutableStateOf("") }
    // This is the accumulated drag distance in dp. It is negated, so dragging right lowers the
    // amount.
    var unityOffset by remember { mutableDoubleStateOf(0.0) }
    // This is the uptime of the last haptic tick, used to limit ticks to one every 80 ms.
    var lastHaptic by remember { mutableLongStateOf(0L) }
    // Coercing the step to at least 1 keeps the divisions by safeStep below from dividing by zero.
    val safeStep = step.coerceAtLeast(1)
    val fallback = anchor.toDouble()
    // Position is measured in tick indices, where index i stands for i * safeStep. For example,
    // the value "120" with step 10 gives position 12.0.
    val position = if (dragBase == null) {
        (FeedingAmountInput.number(value, allowsFraction) ?: fallback) / safeStep
    } else {
        FeedingAmountInput.rulerPosition(
            dragBase!!, previewValue, unityOffset, anchor, safeStep, maximum, allowsFraction,
        )
    }
    val colors = BabyLogTheme.colors
    val textStyle = MaterialTheme.typography.labelSmall.copy(
        color = colors.secondaryText,
        fontFeatureSettings = "tnum",
    )
    val textMeasurer = rememberTextMeasurer()
    // Restores the value from before the drag if the gesture did not finish normally.
    val commitGesture = {
        if (gestureRevision.intValue == currentRevision.value) dragBase?.let(currentInput.value)
        dragBase = null
        unityOffset = 0.0
    }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .testTag("$tag-ruler")
            .semantics(mergeDescendants = false) {
                contentDescription = "${label}，左右滑动调整"
                stateDescription = if (value.isEmpty()) "尚未填写" else "$value$unit"
                if (enabled) {
                    // Each action passes the value that FeedingAmountInput.next computes, one step
                    // up or down from the current value, to onAccessibleChange. Each action
                    // returns true to report that it was handled.
                    customActions = listOf(
                        CustomAccessibilityAction("增加$step$unit") {
                            currentPreviewInput.value(
                                FeedingAmountInput.next(
                                    currentValue.value, true, anchor, safeStep, maximum, allowsFraction,
                                ),
                            )
                            true
                        },
                        CustomAccessibilityAction("减少$step$unit") {
                            currentPreviewInput.value(
                                FeedingAmountInput.next(
                                    currentValue.value, false, anchor, safeStep, maximum, allowsFraction,
                                ),
                            )
                            true
                        },
                    )
                } else {
                    disabled()
                }
            }
            .pointerInput(enabled, safeStep, anchor, maximum, allowsFraction, revision) {
                // When disabled, the block returns without installing a detector, so drags do
                // nothing.
                if (!enabled) return@pointerInput
                // The finally runs commitGesture whenever this block ends, including when a key
                // change restarts it mid-drag. After a normal drag end, dragBase is already null,
                // so nothing is written back.
                try {
                    detectHorizontalDragGestures(
                        onDragStart = {
                            currentStart.value()
                            gestureRevision.intValue = currentRevision.value
                            dragBase = currentValue.value
                            previewValue = currentValue.value
                            unityOffset = 0.0
                            focusManager.clearFocus()
                        },
                        onDragEnd = {
                            dragBase = null
                            unityOffset = 0.0
                        },
                        onDragCancel = {
                            if (gestureRevision.intValue == currentRevision.value) {
                                dragBase?.let(currentInput.value)
                            }
                            dragBase = null
                            unityOffset = 0.0
                        },
                    ) { change, amount ->
                        change.consume()
                        // The event is still consumed before this check, so a stale drag cannot
                        // scroll a parent.
                        if (gestureRevision.intValue != currentRevision.value) return@detectHorizontalDragGestures
                        unityOffset -= amount / density
                        val base = dragBase ?: return@detectHorizontalDragGestures
                        val next = FeedingAmountInput.scrub(
                            base, unityOffset, anchor, safeStep, maximum, allowsFraction,
                        )
                        // Output and haptics fire only when the scrubbed value actually changes,
                        // not on every pixel of movement.
                        if (next != previewValue) {
                            previewValue = next
                            currentInput.value(next)
                            val now = SystemClock.uptimeMillis()
                            if (now - lastHaptic >= 80L) {
                                haptics.tick()
                                lastHaptic = now
                            }
                        }
                    }
                } finally {
                    commitGesture()
                }
            },
    ) {
        // Ticks are 12 dp apart. halfRange is how many ticks fit on each side of the centre. For
        // example, with width 360 px and density 3, pitch is 36 px and halfRange is 5.
        val pitch = 12f * density
        val halfRange = size.width / pitch / 2f
        // Continuing that example, position 12 gives indices 7..17. The lower bound clamps to 0,
        // and the upper bound clamps to maximum / safeStep.
        val firstIndex = ceil(position - halfRange).toLong().coerceAtLeast(0)
        val lastIndex = floor(position + halfRange).toLong().coerceAtMost(maximum.toLong() / safeStep)
        // An empty range covers the case where the clamps cross, such as a position far past the
        // maximum.
        val indices = if (lastIndex >= firstIndex) firstIndex..lastIndex else LongRange.EMPTY
        // Only every fifth tick is a major tick that can carry a label, so only those labels are
        // measured.
        val labelIndices = indices.filter { it % 5L == 0L }
        val labels = labelIndices.associateWith { index ->
            textMeasurer.measure("${index * safeStep}", textStyle)
        }
        // This picks the smallest label spacing whose width fits the widest label plus 8 dp of
        // gap. For example, with a 60 px label at density 3, 5 ticks × 36 px = 180 ≥ 84, so every
        // major tick is labelled. The spacing falls back to 40 when none fit.
        val labelStep = listOf(5L, 10L, 20L, 40L).firstOrNull { step ->
            step * pitch >= (labels.values.maxOfOrNull { it.size.width } ?: 0) + 8 * density
        } ?: 40L
        for (index in indices) {
            // Tick x positions are offset from the horizontal centre, so the current position
            // always sits under the centre line.
            val x = size.width / 2f + ((index - position) * pitch).toFloat()
            val major = index % 5L == 0L
            drawLine(
                color = if (major) colors.secondaryText else colors.tertiaryText.copy(alpha = 0.65f),
                start = Offset(x, 10f * density),
                end = Offset(x, if (major) 28f * density else 21f * density),
                strokeWidth = 1f * density,
            )
            // Every candidate label step is a multiple of 5, so any index passing this test has a
            // measured layout. The null check only guards the map lookup.
            if (index % labelStep == 0L) {
                val measured = labels[index]
                if (measured != null) {
                    drawText(measured, topLeft = Offset(x - measured.size.width / 2, 33f * density))
                }
            }
        }
        // The centre indicator is drawn last so it sits on top of the ticks.
        drawLine(
            lineColor,
            Offset(size.width / 2f, 3f * density),
            Offset(size.width / 2f, 31f * density),
            strokeWidth = 2f * density,
        )
    }
}
