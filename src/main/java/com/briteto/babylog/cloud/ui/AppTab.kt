/*
 * Defines four navigation tabs, each pairing a display title and rounded Material icon with a
 * string tag.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order of entries(), so HOME is ordinal 0
 * and ME is 3.
 */
enum class AppTab(val title: String, val icon: ImageVector, val tag: String) {
    HOME("主页", Icons.Rounded.Home, "nav-home"),
    TIMELINE("时间轴", Icons.Rounded.ViewAgenda, "nav-timeline"),
    STATS("洞察", Icons.Rounded.BarChart, "nav-stats"),
    ME("我的", Icons.Rounded.Person, "nav-me")
}
