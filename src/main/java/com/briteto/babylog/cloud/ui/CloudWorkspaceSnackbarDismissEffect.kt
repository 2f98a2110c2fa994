/*
 * Dismisses the snackbar currently showing, and does nothing if none is.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun cloudWorkspaceSnackbarDismissEffect(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
}
