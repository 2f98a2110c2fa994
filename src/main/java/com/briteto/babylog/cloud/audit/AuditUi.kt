/*
 * Holds two private composable text labels, in Chinese, for newer and for earlier activity.
 */
package com.briteto.babylog.cloud.audit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val newerActivityLabel: @Composable RowScope.() -> Unit = { Text("较新活动") }

private val earlierActivityLabel: @Composable RowScope.() -> Unit = { Text("更早活动") }
