/*
 * Draws one row per milestone project in a group, inside a caller's Column. A project with events
 * shows a check icon, the baby's age and date for its first event, and a history button. A project
 * without events shows a star, plus an add button when writing is allowed. The card owns no state.
 * It reports choices only by writing the chosen project into the shared opened state or by passing
 * the project's preset to onAdd.
 */
package com.briteto.babylog.cloud.milestones

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.briteto.babylog.R as SupportR
import com.briteto.babylog.cloud.growth.GrowthPresentation
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.ui.babyAgeText
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CareCategory

import java.time.ZoneId

/**
 * The ColumnScope receiver is needed for Modifier.weight on the inner Column. The caller supplies
 * the opened state and reacts to its changes.
 */
@Composable
internal fun ColumnScope.MilestoneGroupCard(
    group: List<MilestoneProject>,
    opened: MutableState<MilestoneProject?>,
    canWrite: Boolean,
    onAdd: (GrowthMilestonePreset) -> Unit,
    baby: CloudBaby,
) {
    // Rows are drawn in the list's order. An empty group draws nothing.
    group.forEach { project ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon, the subtitle and the button choice all depend on whether events is empty,
            // so these three always agree for a given project.
            Icon(
                imageVector = if (project.events.isNotEmpty()) {
                    Icons.Rounded.CheckCircle
                } else {
                    Icons.Rounded.StarOutline
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = BabyLogTheme.colors.tone(CareCategory.MILESTONE).strong,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
            ) {
                Text(
                    text = project.title,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only the first event in the list is summarised. With no events, no subtitle line
                // is drawn.
                project.events.firstOrNull()?.let { event ->
                    val recordedDate = event.timestamp.atZone(ZoneId.systemDefault()).toLocalDate()
                    // A birth date that cannot be parsed becomes null instead of throwing, so the
                    // row still shows the date text but no age.
                    val baseDate = runCatching { parseCloudBirthDate(baby.birthDate) }.getOrNull()
                    // Age is only shown for known dates that are not before the birth date.
                    val babyAge = baseDate
                        ?.takeIf {
                            // For example, a birth date in March with an event recorded in
                            // February fails this check, so the age is dropped.
                            GrowthPresentation.knownDate(event) &&
                                !recordedDate.isBefore(it)
                        }
                        ?.let { babyAgeText(it, recordedDate) }
                    // listOfNotNull drops a missing age, so the subtitle is either the date alone
                    // or the age and date joined by " · ".
                    Text(
                        text = listOfNotNull(
                            babyAge,
                            GrowthPresentation.dateText(event),
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = BabyLogTheme.colors.secondaryText,
                    )
                }
            }
            // The history button is offered only for projects with events. The test tag includes
            // the project key, so tests can tell the rows apart.
            if (project.events.isNotEmpty()) {
                TextButton(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("milestone-history-${project.key}"),
                    onClick = { opened.value = project },
                ) {
                    Icon(Icons.Rounded.History, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(SupportR.string.support_action_history))
                }
            } else if (canWrite) {
                // This branch runs only when there are no events and writing is allowed. If the
                // project has no preset, the click does nothing.
                TextButton(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("milestone-add-${project.key}"),
                    onClick = { project.preset?.let(onAdd) },
                ) {
                    Icon(Icons.Rounded.Add, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(SupportR.string.cloud_action_add))
                }
            }
        }
    }
}
