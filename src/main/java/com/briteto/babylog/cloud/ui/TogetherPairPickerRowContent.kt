/*
 * Draws a list of tappable rows where the user picks up to two babies. Each row shows an avatar,
 * the name, an optional age and a check box. The chosen ids live in a shared MutableState list
 * that every row reads and rewrites, so one tap recomposes all rows and their enabled state. The
 * caller owns that list and reads the picks back from it.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.Checkbox
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.ui.BabyLogColors
import com.briteto.babylog.ui.InitialAvatar
import java.time.LocalDate

/**
 * One `today` value is used to work out the age on every row, so all rows use the same date.
 */
internal class TogetherPairPickerRowContent(
    private val babies: List<CloudBaby>,
    private val selectedIds: MutableState<List<String>>,
    private val colors: BabyLogColors,
    private val today: LocalDate,
) {
    @Composable
    fun ColumnScope.Content() {
        // The index is used only to leave out the divider after the last row.
        babies.forEachIndexed { index, baby ->
            val selected = baby.id in selectedIds.value
            // At most two babies can be picked; unselected rows are disabled once two are chosen.
            val enabled = selected || selectedIds.value.size < 2
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .semantics { this.selected = selected }
                    .clickable(
                        enabled = enabled,
                        role = Role.Checkbox,
                        onClick = {
                            selectedIds.value = if (selected) {
                                // Tapping a selected row removes its id, which re-enables the
                                // other rows once fewer than two remain.
                                selectedIds.value - baby.id
                            } else if (selectedIds.value.size < 2) {
                                // The size is checked again at click time, because `enabled` was
                                // worked out at composition. The list can never hold more than two
                                // ids, for example when a second pick lands before the rows
                                // recompose.
                                selectedIds.value + baby.id
                            } else {
                                // Otherwise the same list is written back unchanged.
                                selectedIds.value
                            }
                        },
                    )
                    .testTag("together-pair-option-${baby.id}")
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                InitialAvatar(name = baby.name)
                Column(Modifier.weight(1f)) {
                    Text(
                        baby.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = if (enabled) colors.brandAccent else colors.secondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The age line appears only if the birth date parses and the age text builds.
                    // Any exception leaves the line out instead of failing the row.
                    runCatching { babyAgeText(parseCloudBirthDate(baby.birthDate), today) }
                        .getOrNull()
                        ?.let { age -> Text(age, style = MaterialTheme.typography.bodySmall, color = colors.secondaryText) }
                }
                // The box only mirrors the row's state; the clickable row handles taps, since
                // onCheckedChange is null.
                PairCheckIndicator(selected = selected, enabled = enabled)
            }
            if (index < babies.lastIndex) {
                // The start inset keeps the divider clear of the avatar column.
                HorizontalDivider(Modifier.padding(start = 74.dp), thickness = 0.75.dp, color = colors.hairline)
            }
        }
    }
}

/** The row's check mark; it greys out once two other babies are picked. */
@Composable
private fun PairCheckIndicator(selected: Boolean, enabled: Boolean) {
    Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
}
