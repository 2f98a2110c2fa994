package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.domain.Baby
import java.time.LocalDate
import java.time.Period

// The baby archive page: shows the baby's name, birth date and age.
@Composable
private fun BabyPage(
    state: LocalState,
    modifier: Modifier,
    onBaby: () -> Unit,
) {
    // With no baby recorded, the empty page is shown instead.
    val baby = state.baby ?: return EmptyBaby(modifier, false, onBaby)
    // Keyed only on the birth date, so today's date is read once per birth date and the age text
    // is not recomputed when only the day changes.
    val age = remember(baby.birthDate) { localAgeText(baby.birthDate, LocalDate.now()) }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = BabyLogSpacing.page),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg),
    ) {
        PageTitle(
            "宝宝档案",
            contentPadding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp),
        )
        SettingsGroup {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InitialAvatar(name = baby.name, size = 52.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(baby.name, style = MaterialTheme.typography.titleMedium)
                    // When the age is null, no " · " separator is added and only the date shows.
                    Text(
                        "出生日期：${baby.birthDate}${age?.let { " · $it" }.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = BabyLogTheme.colors.secondaryText,
                    )
                }
            }
        }
        // Editing is disabled while the state is busy.
        SecondaryActionButton(
            "编辑宝宝档案",
            onBaby,
            Modifier.testTag("edit-baby"),
            enabled = !state.busy,
        )
        LocalNotice()
    }
}

// Age as years and months, months and days, or days; null when today is before the birth date.
fun localAgeText(birth: LocalDate, today: LocalDate): String? {
    // A birth date in the future gives no age. A birth date of today gives "0天".
    if (today < birth) return null
    // Days are dropped once years are shown. For example, birth 2023-01-15 and today 2024-03-20
    // give 1 year, 2 months, 5 days, shown as "1岁2个月".
    val period = Period.between(birth, today)
    return when {
        period.years > 0 -> "${period.years}岁${if (period.months > 0) "${period.months}个月" else ""}"
        period.months > 0 -> "${period.months}个月${if (period.days > 0) "${period.days}天" else ""}"
        else -> "${period.days}天"
    }
}
