/*
 * Negates the busy flag of the login UI state.
 */
package com.briteto.babylog.cloud.ui

internal fun LoginUiState.isNotBusy(): Boolean = !busy
