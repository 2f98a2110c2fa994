/*
 * Fixed dp spacing scale for layouts; page and lg are both 16dp.
 */
package com.briteto.babylog.ui

import androidx.compose.ui.unit.dp

object BabyLogSpacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val section = 28.dp
    val page = 16.dp
    val actionHeight = 52.dp
}
