/*
 * Draws the widget privacy choice as a group of radio rows, one per WidgetPrivacyMode entry in
 * declaration order, and reports a picked mode through onModeChange. The selected row comes only
 * from settings.mode, so the radio marks move only after the caller passes back updated settings.
 */
package com.briteto.babylog.widget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.BabyLogColors

// Settings group content: one radio row per content level; choosing one saves it at once.
@Composable
internal fun DisplayModeContent(
    settings: WidgetPrivacySettings,
    onModeChange: (WidgetPrivacyMode) -> Unit,
    colors: BabyLogColors,
) {
    // selectableGroup marks the rows as one radio group for accessibility services.
    Column(modifier = Modifier.selectableGroup()) {
        // Tapping the row of the mode already chosen calls nothing, so onModeChange sees only real
        // changes. Each row's test tag uses the mode's wire value.
        WidgetPrivacyMode.entries.forEach { mode ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(
                        selected = settings.mode == mode,
                        role = Role.RadioButton,
                        onClick = { if (settings.mode != mode) onModeChange(mode) },
                    )
                    .testTag("widget-privacy-${mode.wire}")
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row's selectable modifier takes the tap, so the button itself has no click
                // handler and only shows the state.
                RadioButton(selected = settings.mode == mode, onClick = null)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title and subtitle the width left after the radio button
                // and the spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(mode.title, color = colors.brandAccent, style = MaterialTheme.typography.bodyLarge)
                    Text(mode.subtitle, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
