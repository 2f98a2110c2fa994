/*
 * Heading item for a lazy list, styled headlineSmall and marked as a semantic heading so
 * accessibility services can jump to it.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

@Composable
fun LazyItemScope.PrivacyNoticeHeading() {
    Text(
        "开始本机记录前",
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.headlineSmall,
    )
}
