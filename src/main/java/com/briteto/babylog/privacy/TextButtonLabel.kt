/*
 * Supplies the text button's label for opening the privacy and children's data notice; it can only
 * be used inside row content.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TextButtonLabel() {
    Text("阅读隐私与儿童资料说明")
}
