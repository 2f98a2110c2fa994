/*
 * Draws the insights header inside a flow row: a heading with the selected baby's name, followed
 * by a pill-shaped chip that opens a dropdown for switching babies. Whether the menu is open lives
 * in the shared switcherExpanded state. Tapping the chip sets it to true, and both dismissing the
 * menu and choosing an item set it back to false. Each menu item marks the baby whose id equals
 * activeSourceId with bold text and a check icon. It also shows a loading label while the
 * controller's statsFactsBySource map has no key for that baby. Choosing an item closes the menu
 * before asking the controller to select that baby as the source, using the header's zone.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherInsightsController
import com.briteto.babylog.ui.BabyLogColors

import java.time.ZoneId

private class TogetherInsightsHeaderContent(
    private val selectedDisplayName: String,
    private val colors: BabyLogColors,
    private val switcherExpanded: MutableState<Boolean>,
    private val orderedBabies: List<CloudBaby>,
    private val activeSourceId: String,
    private val displayNames: Map<String, String>,
    private val insightsController: TogetherInsightsController,
    private val zone: ZoneId
) {
    @Composable
    fun FlowRowScope.Content() {
        Text(
            text = "${selectedDisplayName}的洞察",
            style = MaterialTheme.typography.headlineLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .semantics { heading() }
        )

        // Reading the state here makes the header recompose when the chip or the menu changes it;
        // the value only controls whether the menu below is shown.
        val expanded = switcherExpanded.value

        // Baby switcher chip with its dropdown menu
        Box(
            modifier = Modifier
                .align(Alignment.CenterVertically)
        ) {
            // Clip comes before background and clickable, so the fill and the ripple stay inside
            // the circle. Padding comes last, so the tappable area includes the padded space. The
            // minimum 40dp height applies even when the text is short.
            Row(
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .clip(CircleShape)
                    .background(colors.controlSurface)
                    .border(
                        width = 0.75.dp,
                        color = colors.hairline,
                        shape = CircleShape
                    )
                    .clickable(
                        onClickLabel = "切换查看的宝宝",
                        role = Role.Button,
                        onClick = { switcherExpanded.value = true }
                    )
                    .testTag("together-insights-switcher")
                    .padding(
                        horizontal = 12.dp,
                        vertical = 6.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 120dp cap with a one-line ellipsis keeps a long name from widening the chip
                // past that limit.
                Text(
                    text = selectedDisplayName,
                    modifier = Modifier
                        .widthIn(max = 120.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = colors.brandAccent,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold
                )

                // The arrow has a null description because the row's click label already announces
                // what tapping does.
                Icon(
                    imageVector = Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    tint = colors.brandAccent,
                    modifier = Modifier.size(18.dp)
                )
            }

            // The menu sits inside the same Box as the chip, so it opens anchored to the chip
            // rather than to the whole header.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { switcherExpanded.value = false },
                modifier = Modifier
                    .testTag("together-insights-switcher-menu")
            ) {
                // Items follow orderedBabies order; if activeSourceId matches no baby, no item is
                // bold or checked.
                orderedBabies.forEach { baby ->
                    val selected = baby.id == activeSourceId
                    // A baby without an entry in displayNames is listed under the fixed fallback
                    // name from shortName.
                    val babyName = shortName(baby.id, displayNames)
                    // Only key presence is checked, so any stored entry for the baby counts as
                    // loaded, whatever it contains.
                    val factsLoaded = insightsController.statsFactsBySource
                        .containsKey(baby.id)

                    // The click handler closes the menu before switching the source, so the menu
                    // closes even when the same baby is chosen again.
                    DropdownMenuItem(
                        text = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = babyName,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    fontWeight =
                                        if (selected) {
                                            FontWeight.SemiBold
                                        } else {
                                            FontWeight.Normal
                                        }
                                )

                                // The loading label shows only while the controller has no key for
                                // this baby, next to the name.
                                if (!factsLoaded) {
                                    Text(
                                        text = "加载中",
                                        color = colors.tertiaryText,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        },
                        trailingIcon =
                            if (selected) {
                                {
                                    Icon(
                                        imageVector = Icons.Rounded.Check,
                                        contentDescription = null,
                                        tint = colors.brandAccent
                                    )
                                }
                            } else {
                                // A null slot, rather than an empty lambda, leaves unselected
                                // items with no trailing space for the check.
                                null
                            },
                        onClick = {
                            switcherExpanded.value = false
                            insightsController.selectSourceBaby(baby.id, zone)
                        },
                        modifier = Modifier.semantics {
                            // The spoken label adds a selected suffix and a loading suffix to the
                            // name. For example, a selected baby whose facts are missing is read
                            // as name, selected, loading, while an unselected baby with facts is
                            // read as the bare name.
                            contentDescription =
                                "${babyName}${if (selected) "，已选择" else ""}${if (factsLoaded) "" else "，加载中"}"
                        },
                        contentPadding = PaddingValues(
                            start = 14.dp,
                            top = 0.dp,
                            end = 18.dp,
                            bottom = 0.dp
                        )
                    )
                }
            }
        }
    }
}

/** The name the switcher shows for a baby, or a plain fallback when it has none. */
private fun shortName(babyId: String, displayNames: Map<String, String>): String = displayNames[babyId] ?: "宝宝"
