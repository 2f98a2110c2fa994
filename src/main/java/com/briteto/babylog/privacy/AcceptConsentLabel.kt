/*
 * Shows a saving message while busy, otherwise the agree-and-continue prompt.
 */
package com.briteto.babylog.privacy

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AcceptConsentLabel(busy: Boolean) {
    Text(if (busy) "保存中…" else "同意并继续记录")
}
