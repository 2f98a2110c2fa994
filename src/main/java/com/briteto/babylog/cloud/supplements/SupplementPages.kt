/*
 * Building blocks for the supplements area: a switch between daily and temporary modes, a general
 * loading and message panel, an empty page in the medication category, and the page for recording
 * one-off medication. All of them are stateless and report choices through callbacks.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.reminders.RemindersState
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.CapsuleSelector
import com.briteto.babylog.ui.CareCategory
import com.briteto.babylog.ui.EmptyState

/** Daily plans ("today" and "plans", switched inside the daily page) or one-off medication ("temporary"). */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SupplementModeToggle(tab: String, onTemporary: () -> Unit, onSelect: (String) -> Unit) {
    // Index 1 is selected only for "temporary", so "today" and "plans" both select daily. Picking
    // daily always sends "today", so leaving temporary mode lands on today rather than on plans.
    CapsuleSelector(
        options = listOf("日常补剂", "临时用药"),
        selectedIndex = if (tab == "temporary") 1 else 0,
        onSelect = { onSelect(if (it == 1) "temporary" else "today") },
        testTags = listOf("supplement-mode-daily", "supplement-mode-temporary"),
    )
}

/** A loading spinner, or a message with an optional action. */
@Composable
internal fun AdaptiveStatePanel(
    loading: Boolean,
    title: String?,
    message: String?,
    actionLabel: String?,
    modifier: Modifier = Modifier,
    onAction: () -> Unit,
) {
    // Each part appears independently. With loading false and all three texts null, the column is
    // empty.
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (loading) CircularProgressIndicator()
        title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        message?.let { Text(it, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        // onAction can only be reached when actionLabel is set.
        actionLabel?.let { TextButton(onAction) { Text(it) } }
    }
}

/**
 * The same empty state, always in the medication category.
 */
@Composable
internal fun EmptyPage(title: String) = EmptyState(title, category = CareCategory.MEDICATION)

/** One-off medication is recorded as its own entry, apart from the daily plans and their reminders. */
@Composable
internal fun SupplementTemporaryPage(reminders: RemindersState, onTemporary: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("临时用药单独记录一次，不加入每日清单，也不设置提醒。", style = MaterialTheme.typography.bodyMedium)
        // The reminders message appears only when one is set.
        reminders.message?.let { Text(it, color = BabyLogTheme.colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        // The button only calls onTemporary.
        OutlinedButton(onTemporary, Modifier.fillMaxWidth().testTag("supplement-temporary-record")) { Text("记录一次临时用药") }
    }
}
