/*
 * Secondary notice paragraph for a lazy list item, drawn in the theme's muted onSurfaceVariant
 * color and bodyMedium style, below the main text.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.PrivacyNoticeBody() {
    Text(
        "上述记录所需确认项默认未勾选。可以在隐私入口重新查看说明。暂不选择不会自动删除已有资料。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
