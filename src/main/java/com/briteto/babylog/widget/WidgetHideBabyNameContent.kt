/*
 * Returns a composable block for a settings column that draws one full-width row, at least 56dp
 * tall, with a title and explanation on the left and a switch on the right. The row's toggleable
 * modifier takes every tap and reports itself to accessibility services as a switch. The
 * remembered onToggle calls onHideBabyNameChange only when the new value differs from
 * settings.hideBabyName, and it is rebuilt whenever the settings or the callback change.
 */
package com.briteto.babylog.widget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.briteto.babylog.ui.BabyLogColors

// Settings group content: the "hide baby name" row with its toggle.
internal fun widgetHideBabyNameContent(
    settings: WidgetPrivacySettings,
    onHideBabyNameChange: (Boolean) -> Unit,
    colors: BabyLogColors,
): @Composable ColumnScope.() -> Unit = {
    val hideBabyName = settings.hideBabyName
    val onToggle = remember(settings, onHideBabyNameChange) {
        { checked: Boolean ->
            if (settings.hideBabyName != checked) onHideBabyNameChange(checked)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(
                value = hideBabyName,
                role = Role.Switch,
                onValueChange = onToggle,
            )
            .testTag("widget-hide-baby-name")
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column whatever width the spacer and switch leave, so a long
        // explanation wraps instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The title is drawn in the brand accent color at body-large size.
            Text(
                "隐藏宝宝名字",
                color = colors.brandAccent,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The explanation uses the secondary text color at a smaller size and wraps within the
            // weighted column.
            Text(
                "开启后，小组件中会用“宝宝”（一起照顾时为“老大 / 老二”）代替具体名字。",
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This fixed 12dp gap keeps the wrapped text from touching the switch.
        Spacer(Modifier.width(12.dp))
        // The whole row handles toggling, so the switch itself is display-only.
        Switch(checked = settings.hideBabyName, onCheckedChange = null)
    }
}
