package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.SettingsGroup
import java.time.LocalDate

// 多宝宝：选择记录所属宝宝的弹窗。
@Composable
fun TogetherBabyTargetSheet(
    recordKind: String,
    eligibleBabies: List<CloudBaby>,
    onSelectBaby: (CloudBaby) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the half-expanded state makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val colors = BabyLogTheme.colors
    // The date is read once per composition and shared by every row, so all ages shown are
    // computed against the same day.
    val today = LocalDate.now()
    val kindLabel = togetherRecordKindLabel(recordKind)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        // Scrolling keeps a long baby list reachable inside the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BabyLogSpacing.page)
                .padding(bottom = 24.dp)
                .testTag("together-baby-target-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("选择宝宝", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    text = "选择要记录${kindLabel}的宝宝",
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            SettingsGroup {
                // Tapping a row only calls onSelectBaby. The sheet does not hide itself, so
                // closing it after a pick is up to the caller.
                eligibleBabies.forEachIndexed { index, baby ->
                    TogetherActionRow(
                        title = baby.nickname,
                        subtitle = baby.displayAgeForRecord(today),
                        leadingText = baby.togetherBabyAvatarEmoji(),
                        onClick = { onSelectBaby(baby) },
                        testTag = "together-baby-target-${baby.id}",
                    )
                    // A divider goes only between rows, so none follows the last baby. An empty
                    // list draws no rows and no dividers.
                    if (index < eligibleBabies.lastIndex) {
                        TogetherRowDivider()
                    }
                }
            }
        }
    }
}
