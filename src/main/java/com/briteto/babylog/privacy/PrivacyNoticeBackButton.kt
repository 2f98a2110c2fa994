/*
 * Builds a composable lazy-list item: a full-width secondary button that calls onBack when
 * pressed.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.briteto.babylog.ui.SecondaryActionButton

private fun privacyNoticeBackButton(
    onBack: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    SecondaryActionButton("返回", onBack, Modifier.fillMaxWidth())
}
