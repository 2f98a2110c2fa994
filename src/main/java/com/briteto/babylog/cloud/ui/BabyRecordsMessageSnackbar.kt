/*
 * Shows a dismissible message, first clearing any snackbar already shown so it appears
 * immediately.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showMessageSnackbar(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar(message = message, withDismissAction = true)
}

