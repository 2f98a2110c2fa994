/*
 * Draws the home header's baby selector in a row: the baby's name followed by an expand-more icon,
 * both tinted with the brand accent color. The icon's spoken description depends on babyCount, so
 * screen readers hear a switching hint when several babies exist and an add-or-join hint
 * otherwise.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogColors

class HomeHeaderContent(private val baby: CloudBaby, private val colors: BabyLogColors, private val babyCount: Int) {

    @Composable
    operator fun RowScope.invoke() {
        Text(baby.name, style = MaterialTheme.typography.titleSmall, color = colors.brandAccent)
        // Example: a babyCount of 2 announces switching, while 1 or 0 announces adding or joining.
        Icon(
            Icons.Rounded.ExpandMore,
            contentDescription = if (babyCount > 1) "切换宝宝" else "添加或加入宝宝",
            Modifier.size(18.dp),
            tint = colors.brandAccent,
        )
    }
}
