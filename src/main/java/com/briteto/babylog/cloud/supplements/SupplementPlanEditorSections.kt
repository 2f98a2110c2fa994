/*
 * Lays out the supplement plan editor as a fixed series of titled form sections, each delegating
 * to a private field composable. The class keeps no state of its own: every value lives in a
 * MutableState the caller creates and passes in, and each field writes user edits straight back
 * into those holders, so the caller reads the current form from the same objects. The busy flag is
 * forwarded to every field. Error messages arrive as plain strings and are only displayed, while
 * the name and amount fields also reset the shared local error whenever their text changes.
 */
package com.briteto.babylog.cloud.supplements

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.ChoiceTiles
import com.briteto.babylog.ui.FormSection

/**
 * 補充劑計畫編輯器的各表單區段；「生效時間」區段只在編輯既有計畫時顯示。
 */
internal class SupplementPlanEditorSections(
    private val original: SupplementPlan?,
    private val busy: Boolean,
    private val nameError: String,
    private val nameState: MutableState<String>,
    private val localErrorState: MutableState<String>,
    private val amountError: String,
    private val amountState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val frequencyState: MutableState<String>,
    private val context: Context,
    private val anchorState: MutableState<String>,
    private val weekdaysState: MutableState<List<Int>>,
    private val effectiveDateState: MutableState<String>,
    private val effectiveTimeState: MutableState<String>,
    private val dateOnlyState: MutableState<Boolean>,
    private val reminderTimeState: MutableState<String>,
    private val reminderPermissionGranted: Boolean,
    private val onRequestReminderPermission: () -> Unit,
    private val reminderEnabledState: MutableState<Boolean>,
) {
    /**
     * Content is a ColumnScope extension, so the caller must invoke it from inside a column scope.
     * Sections always render in the order name, amount, frequency, optional effective time,
     * reminder.
     */
    @Composable
    fun ColumnScope.Content() {
        FormSection(title = "名称") { NameSection() }
        FormSection(title = "用量（可留空）") { AmountSection() }
        FormSection(title = "记录频率") { FrequencySection() }
        // A null original means a new plan is being created, so there is no earlier schedule to
        // adjust and this section is omitted entirely.
        if (original != null) FormSection(title = "本次调整从何时生效") { EffectiveSection() }
        FormSection(title = "本机提醒") { ReminderSection() }
    }

    @Composable
    private fun NameSection() {
        SupplementNameField(
            busy = busy, nameError = nameError, nameState = nameState,
            localErrorState = localErrorState,
        )
    }

    @Composable
    private fun AmountSection() {
        SupplementAmountField(
            busy = busy, amountError = amountError, amountState = amountState,
            localErrorState = localErrorState, unitState = unitState,
        )
    }

    @Composable
    private fun FrequencySection() {
        SupplementFrequencyField(
            frequencyState = frequencyState, busy = busy, context = context,
            anchorState = anchorState, weekdaysState = weekdaysState,
        )
    }

    @Composable
    private fun EffectiveSection() {
        SupplementEffectiveField(
            context = context, effectiveDateState = effectiveDateState,
            busy = busy, effectiveTimeState = effectiveTimeState,
            dateOnlyState = dateOnlyState,
        )
    }

    @Composable
    private fun ReminderSection() {
        SupplementReminderField(
            busy = busy, context = context,
            reminderTimeState = reminderTimeState,
            reminderPermissionGranted = reminderPermissionGranted,
            onRequestReminderPermission = onRequestReminderPermission,
            reminderEnabledState = reminderEnabledState,
        )
    }
}

/** The plan's name; an edit clears the shared local error. */
@Composable
private fun SupplementNameField(
    busy: Boolean,
    nameError: String,
    nameState: MutableState<String>,
    localErrorState: MutableState<String>,
) {
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it; localErrorState.value = "" },
        enabled = !busy,
        label = { Text("名称") },
        singleLine = true,
        isError = nameError.isNotEmpty(),
        supportingText = nameError.takeIf { it.isNotEmpty() }?.let { message -> { Text(message) } },
        modifier = Modifier.fillMaxWidth().testTag("supplement-plan-name"),
    )
}

/** The optional amount and its unit, picked from [SUPPLEMENT_UNITS]. */
@Composable
private fun SupplementAmountField(
    busy: Boolean,
    amountError: String,
    amountState: MutableState<String>,
    localErrorState: MutableState<String>,
    unitState: MutableState<String>,
) {
    OutlinedTextField(
        value = amountState.value,
        onValueChange = { amountState.value = it; localErrorState.value = "" },
        enabled = !busy,
        label = { Text("用量") },
        singleLine = true,
        isError = amountError.isNotEmpty(),
        supportingText = { Text(amountError.ifEmpty { "可留空" }) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth().testTag("supplement-plan-amount"),
    )
    // The current unit is trimmed before matching, so a stored value such as "mg " still
    // highlights the "mg" tile. Picking a tile writes the tile's value unchanged.
    ChoiceTiles(SUPPLEMENT_UNITS, unitState.value.trim(), { unitState.value = it }, CareCategory.MEDICATION, enabled = !busy)
}

@Composable
private fun SupplementFrequencyField(
    frequencyState: MutableState<String>,
    busy: Boolean,
    context: Context,
    anchorState: MutableState<String>,
    weekdaysState: MutableState<List<Int>>,
) = Column { SupplementFormSection(frequencyState, busy, context, anchorState, weekdaysState).run { invoke() } }

@Composable
private fun SupplementEffectiveField(
    context: Context,
    effectiveDateState: MutableState<String>,
    busy: Boolean,
    effectiveTimeState: MutableState<String>,
    dateOnlyState: MutableState<Boolean>,
) = Column { EffectiveDateSection(context, effectiveDateState, busy, effectiveTimeState, dateOnlyState) }

@Composable
private fun SupplementReminderField(
    busy: Boolean,
    context: Context,
    reminderTimeState: MutableState<String>,
    reminderPermissionGranted: Boolean,
    onRequestReminderPermission: () -> Unit,
    reminderEnabledState: MutableState<Boolean>,
) = Column {
    // This call resolves to the top-level ReminderSection taking parameters, not the class's
    // private no-argument ReminderSection, which is not visible here.
    ReminderSection(busy, context, reminderTimeState, reminderPermissionGranted, onRequestReminderPermission, reminderEnabledState)
}
