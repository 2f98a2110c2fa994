package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState

/**
 * No dismiss here, so this waits behind any visible snackbar.
 */
private suspend fun showRestoredSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(message = "已恢复记录", withDismissAction = true)
}
