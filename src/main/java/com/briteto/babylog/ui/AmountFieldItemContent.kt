/*
 * Draws one tappable amount preset chip in a lazy list row and, on tap, commits that preset's
 * whole-number amount as text. The class is built with the preset list and the field's current
 * state, and invoke draws the chip for a given index. A tap runs commitAmount, which clears focus,
 * invalidates the ownership object, passes the value to onValueChange and then gives feedback.
 * After that, inputRevision is bumped.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class AmountFieldItemContent(
    private val items: List<Pair<String, Number>>,
    private val number: Double?,
    private val unit: String,
    private val tone: CareTone,
    private val colors: BabyLogColors,
    private val tag: String,
    private val enabled: Boolean,
    private val focus: FocusManager,
    private val ownership: AmountInputOwnership,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val haptics: Haptics,
    private val inputRevision: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (label, amount) = items[index]
        // The amount is truncated to an Int, so a preset of 120.5 is shown, tagged and written as
        // 120, and counts as selected only when number is 120.0.
        val value = amount.toInt()
        val selected = number == value.toDouble()
        // A label that already holds the unit or "mL" is kept as it is; otherwise the unit is
        // appended, with "毫升" shown as "mL", so "90" becomes "90 mL".
        val text = if (label.contains(unit) || label.contains("mL")) label else "$label ${if (unit == "毫升") "mL" else unit}"
        Text(
            text = text,
            modifier = Modifier
                .testTag("$tag-preset-$value")
                .clip(CircleShape)
                .background(if (selected || label.startsWith("上次")) tone.soft else colors.controlSurface)
                .semantics { this.selected = selected }
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClickLabel = "填入$value$unit",
                ) { focus.commitAmount(ownership, value.toString(), onValueChange) { haptics.light() }; inputRevision.intValue += 1 }
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected || label.startsWith("上次")) tone.strong else colors.brandAccent,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Leaves the text field, stops a held stepper, then writes [value] and gives [feedback]. */
private fun FocusManager.commitAmount(
    ownership: AmountInputOwnership,
    value: String,
    onValueChange: (String) -> Unit,
    feedback: () -> Unit,
) {
    clearFocus()
    ownership.invalidate()
    onValueChange(value)
    feedback()
}
