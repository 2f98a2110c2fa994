/*
 * Holds login screen state: a busy flag plus optional error and notice messages.
 */
package com.briteto.babylog.cloud.ui

data class LoginUiState(
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
