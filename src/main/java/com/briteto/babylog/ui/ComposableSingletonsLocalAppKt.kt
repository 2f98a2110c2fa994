/*
 * Keeps fixed composable lambdas as fields of one object, so each caller reuses a single instance
 * instead of building a new lambda on every recomposition. They supply dialog text, lazy-list
 * items and day-navigation icons.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLocalAppKt {
    /**
     * The RowScope receiver lets this fill a Row-scoped slot, such as a button's content.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val exportNoticeText: @Composable () -> Unit = { Text("将导出这个本机工作区的宝宝档案及全部记录，不限当前日期，不包含云端资料。JSON 文件含宝宝资料和备注，请保存到你信任的位置。导出后由所选存储位置保管；不会删除原记录。") }

    /**
     * The LazyItemScope receiver makes this a single lazy-list item, shown when the day has no
     * records.
     */
    internal val emptyDayState: @Composable LazyItemScope.() -> Unit = { EmptyState(title = "这一天还没有记录", subtitle = "点击上方按钮，记下一次喂养、睡眠或尿布。", category = CareCategory.OTHER) }

    /**
     * Secondary text colour comes from the app theme's own colours, not from MaterialTheme.
     */
    internal val localOnlyFooter: @Composable LazyItemScope.() -> Unit = { Text("数据仅保存在本机 · 不会同步到云端", style = MaterialTheme.typography.labelSmall, color = BabyLogTheme.colors.secondaryText) }

    /**
     * Auto-mirrored arrows flip in right-to-left layouts, so "previous" keeps pointing against the
     * reading direction.
     */
    internal val previousDayIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "前一天") }

    internal val nextDayIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "后一天") }
}
