/*
 * Draws the collapsed header label for together mode: both baby names on one line in the brand
 * accent color, followed by an expand icon. As a RowScope extension, it lays its two children out
 * inside the caller's Row, next to each other.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogColors

@Composable
fun RowScope.TogetherHeaderSwitcherContent(
    firstBaby: CloudBaby,
    secondBaby: CloudBaby,
    colors: BabyLogColors,
) {
    // The names are joined with an ideographic comma. The width cap of 220dp and the single line
    // mean long names are cut with an ellipsis, so the text cannot push the icon out of the row.
    Text(
        text = "${firstBaby.name}、${secondBaby.name}",
        modifier = Modifier.widthIn(max = 220.dp),
        style = MaterialTheme.typography.titleSmall,
        color = colors.brandAccent,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // The contentDescription gives screen readers a label for the icon, since it has no text of
    // its own.
    Icon(
        imageVector = Icons.Rounded.ExpandMore,
        contentDescription = "切换一起照顾或单宝宝",
        modifier = Modifier.size(18.dp),
        tint = colors.brandAccent,
    )
}
