/*
 * Renders an amount entry: a label, a numeric text field between round minus and plus buttons, an
 * optional ruler for whole amounts, and a row of preset chips. AmountField parses the text, works
 * out the button limits and the starting anchor, then passes everything to AmountFieldContent,
 * which lays out the controls. Every control reports new text through the same onValueChange, so
 * the caller owns the value. One AmountInputOwnership and one integer input revision are
 * remembered per field and shared by all controls. Typed edits, stepper presses and the ruler's
 * accessibility steps bump the revision, and changes from outside the steppers invalidate the
 * ownership.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/**
 * An amount with minus and plus steppers, a ruler for whole amounts and preset chips. [value] stays
 * text; [presets] are (label, amount) pairs, and the ones in range set where an empty amount starts.
 */
@Composable
fun AmountField(
    value: String,
    onValueChange: (String) -> Unit,
    unit: String,
    step: Int,
    category: CareCategory,
    tag: String,
    baseLabel: String,
    maxValue: Int,
    allowDecimal: Boolean,
    presets: List<Pair<String, Int>>,
    controlsEnabled: Boolean,
    required: Boolean = false,
) {
    val colors = BabyLogTheme.colors
    // Remembered without keys, so the same ownership object survives recomposition and is shared
    // by both steppers, the ruler and the chips.
    val ownership = remember { AmountInputOwnership() }
    // Controls only ever increment this counter, and the ruler reads its current number during
    // composition, so every bump reaches the ruler on the next composition.
    val inputRevision = remember { mutableIntStateOf(0) }
    // Null when the text does not parse as an amount, as for empty text, and both button limits
    // below treat null as open.
    val number = FeedingAmountInput.number(value, allowDecimal)
    // Empty text steps from the anchor, so both buttons stay usable until the amount is at a limit.
    val canDecrease = controlsEnabled && (number == null || number <= 0.0 || number > step)
    // With maxValue 300, an amount of 299 still enables plus while 300 disables it.
    val canIncrease = controlsEnabled && (number == null || number < maxValue)
    // When required, a fixed marker is appended to the visible label, and the same text becomes
    // the field's accessibility label.
    val label = if (required) "$baseLabel（必填）" else baseLabel
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, Modifier.fillMaxWidth(), color = colors.secondaryText, style = MaterialTheme.typography.labelLarge)
        // The ruler is shown only for whole-number amounts. The anchor is computed from the preset
        // amounts with null as its first argument, and it is the reference that every stepper and
        // ruler step starts from.
        AmountFieldContent(
            showRuler = !allowDecimal,
            value = value,
            onValueChange = onValueChange,
            ownership = ownership,
            haptics = rememberHaptics(),
            unit = unit,
            step = step,
            reference = FeedingAmountInput.anchor(null, presets.map { it.second }, step, maxValue),
            max = maxValue,
            allowsFractionalInput = allowDecimal,
            enabled = controlsEnabled,
            accessibilityLabel = label,
            tag = tag,
            tone = colors.tone(category),
            chips = presets,
            number = number,
            colors = colors,
            focus = LocalFocusManager.current,
            canDecrease = canDecrease,
            canIncrease = canIncrease,
            inputRevision = inputRevision,
            numberStyle = MaterialTheme.typography.displaySmall,
            fieldWidth = 120f,
        )
    }
}

/**
 * Lays out one amount's controls inside the caller's column. It keeps no state of its own: the
 * text, the parsed number, the limits and both button flags all arrive as arguments, so the caller
 * must derive canDecrease and canIncrease from the same value for the buttons to match the text.
 */
@Composable
internal fun ColumnScope.AmountFieldContent(
    showRuler: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    ownership: AmountInputOwnership,
    haptics: Haptics,
    unit: String,
    step: Int,
    reference: Int,
    max: Int,
    allowsFractionalInput: Boolean,
    enabled: Boolean,
    accessibilityLabel: String,
    tag: String,
    tone: CareTone,
    chips: List<Pair<String, Int>>,
    number: Double?,
    colors: BabyLogColors,
    focus: FocusManager,
    canDecrease: Boolean,
    canIncrease: Boolean,
    inputRevision: MutableIntState,
    numberStyle: TextStyle,
    fieldWidth: Float,
) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Minus button: a 48dp circle whose background stays the same when disabled, so
                // only the icon tint shows the state. Its press description is built from the step
                // and the unit, e.g. step 10 with unit ml ends in 10ml.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(colors.controlSurface)
                        .testTag("$tag-decrement")
                        // The first callback bumps the input revision, the second steps the amount down.
                        .repeatingPress(
                            canDecrease,
                            "\u51cf\u5c11$step$unit",
                            ownership,
                            { inputRevision.intValue++ },
                            {
                                // value is the text captured when this lambda was built, so the
                                // step is computed from that text.
                                adjustAmount(
                                    value, reference, step, max, allowsFractionalInput,
                                    ownership, onValueChange, haptics, inputRevision, false,
                                )
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Remove,
                        contentDescription = null,
                        tint = if (canDecrease) colors.brandAccent else colors.tertiaryText,
                    )
                }
                BoxWithConstraints(Modifier.weight(1f)) {
                    // The unit text shrinks when the box is narrower than 76dp per unit character:
                    // unit ml gives a 152dp threshold, and an empty unit is counted as one
                    // character, giving 76dp.
                    val compact = maxWidth < 76 * unit.length.coerceAtLeast(1).dp
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Input is filtered to digits, plus dots only when fractions are allowed.
                        // If filtering leaves the current text unchanged, such as typing a letter
                        // after 12, nothing is reported and the revision stays put. The decimal
                        // keyboard is requested either way, and the filter drops dots for
                        // whole-number fields.
                        BasicTextField(
                            value = value,
                            onValueChange = { text ->
                                val accepted = text.filter { it.isDigit() || (allowsFractionalInput && it == '.') }
                                if (accepted != value) {
                                    onValueChange(accepted)
                                    // Bumped after the caller has received the new text, so typed
                                    // input counts as a new revision.
                                    inputRevision.intValue++
                                }
                            },
                            modifier =
                                Modifier
                                    .width(fieldWidth.dp)
                                    .testTag("$tag-input")
                                    .semantics { contentDescription = accessibilityLabel },
                            enabled = enabled,
                            textStyle = numberStyle.copy(textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = ImeAction.Done,
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(tone.strong),
                        )
                        Spacer(Modifier.height(2.dp))
                        // 24sp when compact, 32sp otherwise.
                        Text(
                            unit,
                            fontSize = if (compact) 24.sp else 32.sp,
                            fontWeight = FontWeight.Bold,
                            color = colors.secondaryText,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Plus button: unlike minus, its background switches to the disabled surface when
                // it cannot increase, and its icon tint changes too.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(if (canIncrease) tone.soft else colors.disabledSurface)
                        .testTag("$tag-increment")
                        .repeatingPress(
                            canIncrease,
                            "\u589e\u52a0$step$unit",
                            ownership,
                            { inputRevision.intValue++ },
                            {
                                adjustAmount(
                                    value, reference, step, max, allowsFractionalInput,
                                    ownership, onValueChange, haptics, inputRevision, true,
                                )
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Add,
                        contentDescription = null,
                        tint = if (canIncrease) tone.strong else colors.secondaryText,
                    )
                }
            }

            if (showRuler) {
                // The ruler receives onValueChange unchanged. Its accessibility steps go through
                // changeAmount, so they also invalidate the ownership, bump the revision and tick.
                // onInteractionStart is remembered per ownership, so the bound reference stays the
                // same object across recompositions.
                FeedingAmountRuler(
                    value = value,
                    onValueChange = onValueChange,
                    onAccessibleChange = { next ->
                        changeAmount(ownership, value, onValueChange, haptics, inputRevision, next)
                    },
                    unit = unit,
                    step = step,
                    anchor = reference,
                    maximum = max,
                    allowsFraction = allowsFractionalInput,
                    enabled = enabled,
                    label = accessibilityLabel,
                    tag = tag,
                    lineColor = tone.strong,
                    revision = inputRevision.intValue,
                    onInteractionStart = remember(ownership) { ownership::invalidate },
                )
            }
            if (chips.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chip labels are the LazyRow keys, and keys must be unique, so presets need
                    // distinct labels. AmountFieldItemContent receives the whole list and is
                    // invoked with this item scope and the index, so each chip picks its own entry
                    // by index.
                    items(chips.size, key = { chips[it].first }) { index ->
                        AmountFieldItemContent(
                            items = chips,
                            number = number,
                            unit = unit,
                            tone = tone,
                            colors = colors,
                            tag = tag,
                            enabled = enabled,
                            focus = focus,
                            ownership = ownership,
                            value = value,
                            onValueChange = onValueChange,
                            haptics = haptics,
                            inputRevision = inputRevision,
                        )(this, index)
                    }
                }
            }

}

/** One stepper step from [value]; it writes and ticks only when the amount moves. */
private fun adjustAmount(
    value: String,
    anchor: Int,
    step: Int,
    maximum: Int,
    allowsFraction: Boolean,
    ownership: AmountInputOwnership,
    onValueChange: (String) -> Unit,
    haptics: Haptics,
    inputRevision: MutableIntState,
    increase: Boolean,
) {
    // The revision is not bumped here, because the stepper's separate press callback does that
    // before this step runs.
    val next = FeedingAmountInput.next(value, increase, anchor, step, maximum, allowsFraction)
    // Text is compared: if the step leaves the text unchanged, nothing is written and no tick
    // plays, so presses that cannot move the amount stay silent.
    if (next != value) {
        onValueChange(next)
        haptics.tick()
    }
}

/**
 * An amount set from outside the steppers (the ruler's accessibility steps): it takes the amount
 * over from a held stepper and starts a new input revision.
 */
private fun changeAmount(
    ownership: AmountInputOwnership,
    value: String,
    onValueChange: (String) -> Unit,
    haptics: Haptics,
    inputRevision: MutableIntState,
    next: String,
) {
    // Invalidated before the comparison, so even a step that leaves the text unchanged still ends
    // a held stepper's claim on the amount.
    ownership.invalidate()
    if (next != value) {
        onValueChange(next)
        // Unlike adjustAmount, this path bumps the revision itself, because no press callback runs
        // before it.
        inputRevision.intValue++
        haptics.tick()
    }
}
