package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds four composable lambdas, each built once as a property of this object so that every caller
 * shares the same instance.
 */
internal object SolidFoodPickerSingletons {

    /**
     * This is the only lambda that takes a RowScope receiver, so it can only be invoked inside a
     * RowScope: the remove button's label on a chosen food's card.
     */
    internal val removeText: @Composable RowScope.() -> Unit = { Text("移除") }

    /** The search field's label. */
    internal val searchFieldLabel: @Composable () -> Unit = { Text("搜索或输入食材") }

    /** The icon that clears the search text. */
    internal val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "清除搜索") }

    /** The label of the chip that shows the common foods. */
    internal val commonFoodsLabel: @Composable () -> Unit = { Text("常见食材") }

}
