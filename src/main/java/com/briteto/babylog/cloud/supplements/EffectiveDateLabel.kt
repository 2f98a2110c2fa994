/*
 * Parses the held yyyy-MM-dd string with LocalDate.parse, which throws on any other form, and
 * shows it as a Text formatted by ParentDateText.fullDate.
 */
package com.briteto.babylog.cloud.supplements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.ui.ParentDateText
import java.time.LocalDate

@Composable
internal fun RowScope.EffectiveDateLabel(effectiveDate: MutableState<String>) {
    val date = LocalDate.parse(effectiveDate.value)
    Text("生效日期：${ParentDateText.fullDate(date)}")
}
