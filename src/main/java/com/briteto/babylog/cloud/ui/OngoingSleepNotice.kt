/*
 * Adapts a coroutine scope and snackbar host into a String-to-Unit callback that passes each
 * message to showNotice.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class OngoingSleepNotice(
    private val snackbarScope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        showNotice(this.snackbarScope, this.snackbar, it)
    }
}
