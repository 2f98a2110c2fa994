package com.briteto.babylog.ui

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/** Stateless amount rules for typed, stepped and dragged feeding amounts. */
object FeedingAmountInput {

    /** Drag distance, in points, that moves the amount by one step. */
    const val pointsPerStep = 12.0

    /** Parses a whole amount, or a finite non-negative fractional amount up to [Int.MAX_VALUE]. */
    fun number(text: String, allowsFraction: Boolean): Double? {
        // In whole mode any text with a fraction, such as "2.5", yields null.
        if (!allowsFraction) return text.toIntOrNull()?.toDouble()
        return text.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 && it <= Int.MAX_VALUE.toDouble() }
    }

    /** The last amount when it is in range, otherwise the median in-range preset, otherwise the step. */
    fun anchor(last: Int?, presets: List<Int>, step: Int, maximum: Int): Int {
        last?.takeIf { it in 1..maximum }?.let { return it }
        val candidates = presets.filter { it in 1..maximum }.sorted()
        // maximum must be at least 1, or coerceIn throws.
        if (candidates.isEmpty()) return step.coerceIn(1, maximum)
        val middle = candidates.size / 2
        // An even count takes the rounded-down midpoint, written to avoid overflow: [60, 90, 120,
        // 150] gives 90 + 30 / 2 = 105.
        return if (candidates.size % 2 == 1) candidates[middle]
        else candidates[middle - 1] + (candidates[middle] - candidates[middle - 1]) / 2
    }

    /** Moves to the next multiple of [step], capped at [maximum]; returns [text] when already at a limit. */
    fun next(text: String, increase: Boolean, anchor: Int, step: Int, maximum: Int, allowsFraction: Boolean): String {
        // Empty, unparsable or zero text restarts at the anchor instead of stepping.
        val raw = number(text, allowsFraction)?.takeIf { it > 0.0 } ?: return anchor.coerceIn(1, maximum).toString()
        val step = step.coerceAtLeast(1).toDouble()
        // At a limit the typed text comes back unchanged, fraction included.
        if (!increase && raw <= step || increase && raw >= maximum) return text
        // Snaps to a multiple of step: with step 30, 45 goes up to 60 or down to 30. Going down
        // never drops below one step.
        val moved = if (increase) (floor(raw / step) + 1) * step
        else ((ceil(raw / step) - 1) * step).coerceAtLeast(step)
        // Any fraction is dropped once a step is taken.
        return moved.coerceIn(1.0, maximum.toDouble()).toInt().toString()
    }

    /** Converts drag distance into [pointsPerStep]-sized step moves. */
    fun scrub(origin: String, offset: Double, anchor: Int, step: Int, maximum: Int, allowsFraction: Boolean): String {
        if (!offset.isFinite()) return origin
        var text = origin.takeIf { (number(it, allowsFraction) ?: 0.0) > 0.0 } ?: anchor.coerceIn(1, maximum).toString()
        // Each full 12 points is one step: 30 points gives 2, 11 gives none.
        val gestureSteps = floor(abs(offset) / pointsPerStep)
        if (gestureSteps < 1) return text
        val increase = offset > 0
        val firstStepEnd = next(text, increase, anchor, step, maximum, allowsFraction)
        // text always parses here, as either an origin above zero or the anchor's digits.
        val current = number(text, allowsFraction)!!
        // Repeats next()'s limit test, so a drag that cannot take its first step leaves the text
        // as it is.
        val firstStepVisuallyMoved = increase && current < maximum || !increase && current > step.coerceAtLeast(1)
        text = if (firstStepVisuallyMoved) firstStepEnd
        else return text
        // Later steps add whole steps after the first snap: with step 30, 45 dragged +36 points
        // gives 60, then 120, capped at maximum.
        return (number(text, allowsFraction)!! + (gestureSteps - 1) * step.coerceAtLeast(1) * if (increase) 1 else -1)
            .coerceIn(step.coerceIn(1, maximum).toDouble(), maximum.toDouble()).toInt().toString()
    }

    /** Keeps digits and at most one decimal separator (written as '.'), up to 16 characters. */
    fun keyboard(text: String, allowsFraction: Boolean): String {
        val builder = StringBuilder()
        var hasSeparator = false
        for (char in text) {
            if (builder.length >= 16) continue
            if (char in '0'..'9') {
                builder.append(char)
            } else if (allowsFraction && (char == '.' || char == ',') && !hasSeparator) {
                builder.append('.')
                hasSeparator = true
            }
        }
        return builder.toString()
    }

    /** Continuous horizontal position corresponding to the ruler's rendered marks. */
    fun rulerPosition(
        origin: String,
        selected: String,
        offset: Double,
        anchor: Int,
        step: Int,
        maximum: Int,
        allowsFraction: Boolean,
    ): Double {
        val step = step.coerceAtLeast(1)
        val selectedAmount = number(selected, allowsFraction) ?: anchor.toDouble()
        if (!offset.isFinite() || offset < 0 && selectedAmount <= step || offset > 0 && selectedAmount >= maximum) {
            return selectedAmount / step
        }
        val originAmount = number(origin, allowsFraction)?.takeIf { it > 0.0 } ?: anchor.toDouble()
        // Under one step, motion scales by the first snap's size: step 30, origin 45, +6 points
        // moves 0.25 of a mark.
        val fractional = if (abs(offset) < pointsPerStep) {
            val collapsed = scrub(
                origin = origin,
                offset = if (offset < 0) -pointsPerStep else pointsPerStep,
                anchor = anchor,
                step = step,
                maximum = maximum,
                allowsFraction = allowsFraction,
            )
            ((number(collapsed, allowsFraction) ?: originAmount) - originAmount) / step * abs(offset)
        } else offset % pointsPerStep
        // Position is counted in steps; % keeps the offset's sign, so leftward drags subtract.
        return selectedAmount / step + fractional / pointsPerStep
    }
}
