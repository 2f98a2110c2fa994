/*
 * Parses the held ISO time string, such as HH:mm, with LocalTime.parse, which throws on other
 * forms, and shows it formatted by ParentDateText.time.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.ParentDateText
import java.time.LocalTime

@Composable
internal fun RowScope.EffectiveTimeLabel(effectiveTime: MutableState<String>) {
    val time = LocalTime.parse(effectiveTime.value)
    Text("生效时间：${ParentDateText.time(time)}")
}
