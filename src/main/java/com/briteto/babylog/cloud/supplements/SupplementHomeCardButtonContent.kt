/*
 * Draws a full-width text button with a vaccine icon and a label, both tinted VioletDeep, that
 * calls onOpen when tapped. It reads the supplements UI state during composition, so the button
 * appears or disappears as the metadata changes.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Entry button on the home card; only shown when the current user may manage supplements.
 */
@Composable
private fun SupplementHomeCardButtonContent(
    onOpen: () -> Unit,
    feature: State<SupplementsUiState>,
) {
    // Null metadata counts as not manageable. Returning early emits nothing, so no space is
    // reserved for the button.
    if (feature.value.metadata?.canManage != true) return
    // The 48dp minimum height keeps the tap target usable. Zero content padding lets the icon
    // start at the button's own edge.
    TextButton(
        onClick = onOpen,
        modifier = Modifier.heightIn(min = 48.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the icon as decorative, since the text beside it
            // carries the meaning.
            Icon(Icons.Default.Vaccines, contentDescription = null, tint = VioletDeep, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("记录维生素", style = MaterialTheme.typography.labelSmall, color = VioletDeep, fontWeight = FontWeight.Medium)
        }
    }
}

/** The deep shade of the medication colour, for the card's entry button. */
private val VioletDeep = Color(0xFF963C5B)
