/*
 * Builds the dropdown entries for a header that shows two babies together: one entry per baby to
 * return to single-baby view, a marker entry for the current together mode, an optional entry to
 * change the pair, and an entry to manage babies. Every entry first writes false to the shared
 * menuOpen state, closing the menu, and only then runs its callback. While writing is true, every
 * action entry is disabled; the marker entry stays clickable.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogColors

@Composable
fun ColumnScope.TogetherHeaderMenuContent(
    firstBaby: CloudBaby,
    secondBaby: CloudBaby,
    writing: Boolean,
    accessibleBabyCount: Int,
    colors: BabyLogColors,
    menuOpen: MutableState<Boolean>,
    onExitToSingle: (String) -> Unit,
    onOpenPairPicker: () -> Unit,
    onManageBabies: () -> Unit,
) {
    // Each baby entry passes its own id to onExitToSingle. Putting the id in the test tag keeps
    // the two entries apart in tests.
    DropdownMenuItem(
        text = {
            Text(firstBaby.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        modifier = Modifier.testTag("together-switch-single-${firstBaby.id}"),
        onClick = {
            menuOpen.value = false
            onExitToSingle(firstBaby.id)
        },
        enabled = !writing,
    )
    DropdownMenuItem(
        text = {
            Text(secondBaby.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        modifier = Modifier.testTag("together-switch-single-${secondBaby.id}"),
        onClick = {
            menuOpen.value = false
            onExitToSingle(secondBaby.id)
        },
        enabled = !writing,
    )
    // The dividers split the menu into three groups: the single-baby switches, the together-mode
    // entries, and management.
    HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
    // This entry has no enabled argument, so it stays clickable even while writing. Clicking it
    // only closes the menu and triggers no callback.
    DropdownMenuItem(
        modifier = Modifier.testTag("together-menu-current"),
        text = {
            Text(
                text = "✓ 一起照顾",
                color = colors.brandAccent,
                fontWeight = FontWeight.SemiBold,
            )
        },
        onClick = { menuOpen.value = false },
    )

    // The change-pair entry depends only on the count. With accessibleBabyCount 2 it is hidden,
    // and with 3 or more it is shown.
    if (accessibleBabyCount >= 3) {
        DropdownMenuItem(
            modifier = Modifier.testTag("together-menu-change-pair"),
            text = {
                TogetherChangePairLabel()
            },
            onClick = {
                menuOpen.value = false
                onOpenPairPicker()
            },
            enabled = !writing,
        )
    }
    HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
    DropdownMenuItem(
        modifier = Modifier.testTag("together-menu-manage"),
        text = {
            TogetherManageLabel()
        },
        onClick = {
            menuOpen.value = false
            onManageBabies()
        },
        enabled = !writing,
    )
}

@Composable
private fun TogetherChangePairLabel() = Text("更换一起照顾的宝宝")

@Composable
private fun TogetherManageLabel() = Text("管理宝宝")
