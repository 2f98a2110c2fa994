package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.together.TogetherTimelineUiState
import com.briteto.babylog.ui.BabyLogTheme
import java.time.Instant

private fun readScopedEventFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning value schedules recomposition of every composable that read this state.
 */
internal fun writeScopedEventFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun TogetherTimeSpine(label: String, color: Color) {
    // The fixed 52dp width keeps every spine in the same column whatever the label length.
    Column(
        modifier = Modifier.width(52.dp).fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        Box(Modifier.padding(vertical = 4.dp).size(7.dp).background(color, CircleShape))
        // Weight 1f lets the hairline take whatever height is left below the label and dot. This
        // works only because the Column has fillMaxHeight and so a bounded height to share.
        Box(
            Modifier
                .width(1.dp)
                .weight(1f)
                .background(BabyLogTheme.colors.hairline),
        )
    }
}

internal fun readTimelineState(state: State<TogetherTimelineUiState>): TogetherTimelineUiState = state.value

private fun writeTimelineInstant(state: MutableState<Instant>, value: Instant) {
    state.value = value
}

/**
 * Passing null clears the pending request.
 */
private fun writeEditorRequest(state: MutableState<TogetherScopedEditorRequest?>, value: TogetherScopedEditorRequest?) {
    state.value = value
}

internal fun writeSelectedPairFirst(state: MutableState<Pair<String, CloudEvent>?>, value: Pair<String, CloudEvent>?) {
    state.value = value
}

/**
 * This has the same body as writeSelectedPairFirst. Which state object the caller passes decides
 * the slot.
 */
internal fun writeSelectedPairSecond(state: MutableState<Pair<String, CloudEvent>?>, value: Pair<String, CloudEvent>?) {
    state.value = value
}
