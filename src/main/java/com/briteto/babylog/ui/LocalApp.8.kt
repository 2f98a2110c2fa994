package com.briteto.babylog.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small helpers that read and write values in the Compose state used by LocalApp and Home.
private fun localAppStateValue(state: State<LocalState>): LocalState = state.value
/**
 * Sets intValue to skip Int boxing.
 */
private fun assignLocalAppInt(state: MutableIntState, value: Int) { state.intValue = value }
private fun assignLocalAppText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Public, unlike the helpers above; each write makes Compose recompose readers of this state.
 */
fun assignHomeText(state: MutableState<String>, value: String) { state.value = value }
