/*
 * Packs a coroutine scope and snackbar host into a String-to-Unit function that sends every
 * message it gets to showNotice.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class WakeNowUndoNotice(
    private val snackbarScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        showNotice(this.snackbarScope, this.snackbar, it)
    }
}
