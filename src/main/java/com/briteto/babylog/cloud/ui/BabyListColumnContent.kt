/*
 * Renders a baby picker inside a caller-supplied column: one tappable row per baby, an optional
 * combined "together" entry, and a trailing add/join row. Everything drawn comes from the
 * CloudState, the flags and the `today` date passed to the constructor. Taps only invoke the
 * callbacks, so the highlight moves only when the caller recomposes with new state. While
 * `state.loading` is true, the baby and together rows ignore clicks and the add row's `active`
 * flag is false.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.ui.BabyLogColors
import com.briteto.babylog.ui.InitialAvatar
import com.briteto.babylog.ui.SettingsRow
import java.time.LocalDate

/**
 * 宝宝列表分组内容。
 *
 * 每位宝宝一行：头像（[InitialAvatar]）+ 名字（titleSmall）+ 年龄（bodySmall / secondaryText），
 * 选中时显示勾选图标；行间以 hairline 分隔。
 *
 * 当「一起照顾」开启且家庭有 ≥2 个孩子时，列表尾部追加一个合成入口行（cream 图标底 + 标题 + 副标题），
 * 处于该模式时高亮该行并取消宝宝行的选中态。末尾为「添加 / 加入」入口。
 */
internal class BabyListColumnContent(
    private val state: CloudState,
    private val togetherEnabled: Boolean,
    private val colors: BabyLogColors,
    private val togetherActive: Boolean,
    private val onEnterTogether: () -> Unit,
    private val onAdd: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val today: LocalDate,
) {
    /** 在分组的 [ColumnScope] 中绘制列表内容。 */
    @Composable
    operator fun ColumnScope.invoke() {
        // A baby counts as selected only outside together mode. While `togetherActive` is true, no
        // baby row shows a check, even the one matching `selectedBabyId`.
        state.babies.forEachIndexed { index, baby ->
            val selected = !togetherActive && baby.id == state.selectedBabyId
            // The semantics `selected` flag mirrors the check icon so accessibility services
            // report the same choice. The test tag embeds the baby id, so each row is addressable
            // even when names repeat.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .semantics { this.selected = selected }
                    .clickable(
                        enabled = !state.loading,
                        role = Role.Button,
                        onClick = { onSelect(baby.id) },
                    )
                    .testTag("cloud-baby-${baby.id}")
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                InitialAvatar(name = baby.name)
                // Weight 1f lets the name column take the leftover width, which pushes the check
                // icon to the row's trailing edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        baby.name,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // 出生日解析或年龄计算失败时不显示年龄。
                    val age = runCatching {
                        // runCatching catches an exception from either the date parsing or the age
                        // formatting. One malformed birth date then only hides that row's age line
                        // instead of breaking the whole list.
                        babyAgeText(parseCloudBirthDate(baby.birthDate), today)
                    }.getOrNull()
                    if (age != null) {
                        Text(
                            age,
                            color = colors.secondaryText,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The check icon carries a content description, so screen readers announce it as
                // the current baby.
                if (selected) {
                    Icon(
                        Icons.Rounded.Check,
                        contentDescription = "当前宝宝",
                        tint = colors.brandAccent,
                    )
                }
            }
            // Dividers go only between baby rows, never after the last one. For example, with
            // three babies `lastIndex` is 2, so dividers follow rows 0 and 1. The start padding
            // indents them past the avatar column.
            if (index < state.babies.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 74.dp),
                    thickness = 0.75.dp,
                    color = colors.hairline,
                )
            }
        }
        // 「一起照顾」开启且有 ≥2 个孩子时才呈现尾部合成入口。
        if (togetherEnabled && state.babies.size >= 2) {
            // This full-width divider is needed because the last baby row emits none.
            HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .semantics { this.selected = togetherActive }
                    .clickable(
                        enabled = !state.loading,
                        role = Role.Button,
                        onClick = onEnterTogether,
                    )
                    .testTag("cloud-together-entry")
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // A 40dp box clipped with a 20dp corner radius forms a circle, which holds the
                // cream background behind the group icon.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(colors.brandCream),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Group,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.brandAccent,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("一起照顾", style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (state.babies.size == 2) "同时查看两位宝宝的状态" else "选择两位宝宝同时查看",
                        color = colors.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The together row's check uses the same `togetherActive` flag that clears the
                // baby checks, so at most one of these rows shows a check at a time.
                if (togetherActive) {
                    Icon(Icons.Rounded.Check, contentDescription = "当前模式", tint = colors.brandAccent)
                }
            }
        }
        // With an empty list, the add row sits directly at the top of the group without a leading
        // divider.
        if (state.babies.isNotEmpty()) {
            HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
        }
        val offline = state.offline
        // The add row is active only when not loading, online, and either the list has loaded or
        // babies are already cached. For example, offline with cached babies gives false, and
        // online after a load with zero babies gives true. When offline, the subtitle explains why
        // the row is inactive.
        SettingsRow(
            "添加 / 加入",
            Modifier.testTag("baby-add"),
            onAdd,
            Icons.Rounded.Add,
            null,
            if (offline) "建档和加入家庭需要联网" else "新建宝宝档案，或用邀请码加入家庭",
            false,
            active = !state.loading && !offline && (state.babiesLoaded || state.babies.isNotEmpty()),
        )
    }
}
