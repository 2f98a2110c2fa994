package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Draws one saved record as a card with its time range, title, note and edit and delete actions.
@Composable
private fun RecordCard(
    record: Record,
    busy: Boolean,
    onEdit: (Record) -> Unit,
    onDelete: (Record) -> Unit
) {
    // Times are shown in the device's current zone, so the same record can read differently after
    // a zone change.
    val zone = ZoneId.systemDefault()
    val start = record.start.atZone(zone)
    val end = record.end?.atZone(zone)
    // The date is added only when the end falls on a different local day. For example, 23:30 to
    // 01:10 the next day shows both dates, while 08:00 to 09:30 shows times only.
    val pattern =
        if (end != null && start.toLocalDate() != end.toLocalDate()) "M月d日 HH:mm" else "HH:mm"
    val formatted = DateTimeFormatter.ofPattern(pattern)
    // A record with no end shows only its start time.
    val time = end?.let { "${start.format(formatted)} — ${it.format(formatted)}" }
        ?: start.format(formatted)
    val category = record.kind.category()
    BabyLogCard(
        Modifier.testTag("record-${record.id}"),
        BabyLogTheme.colors.tone(category).tint,
        contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CareIconBadge(category = category, size = 36.dp)
            Column(Modifier.weight(1f)) {
                val title =
                    when (record.kind) {
                        RecordKind.FEED -> "${record.milkKind?.title ?: "奶瓶喂养"} ${record.milkMl} 毫升"
                        // A SLEEP record must have an end here. toMinutes truncates, so 95 min 59
                        // s shows 95.
                        RecordKind.SLEEP -> "睡眠 ${Duration.between(record.start, record.end).toMinutes()} 分钟"
                        RecordKind.DIAPER -> record.diaperKind?.title ?: "尿布"
                    }
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(time, style = MaterialTheme.typography.bodySmall, color = BabyLogTheme.colors.secondaryText)
                // An empty note adds no line.
                if (record.note.isNotEmpty()) {
                    Text(
                        record.note,
                        style = MaterialTheme.typography.bodySmall,
                        color = BabyLogTheme.colors.secondaryText
                    )
                }
            }
            TextButton(
                onClick = { onEdit(record) },
                enabled = !busy,
                modifier = Modifier.testTag("edit-${record.id}")
            ) { Text("编辑", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            IconButton(
                onClick = { onDelete(record) },
                enabled = !busy,
                modifier = Modifier.testTag("delete-${record.id}")
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除${record.kind.title}记录", tint = BabyLogTheme.colors.healthAlert)
            }
        }
    }
}
