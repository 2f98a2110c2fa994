/*
 * Compose form sections for solid-food records: per-item attempt status, per-meal role, texture,
 * water and reaction fields, a recent-meal picker, and date and reaction choices for historical
 * backfill items. FoodMealFields never edits its base object; it shows base merged with patch and
 * reports a whole new patch through change, while the attempt and history sections hand their
 * updates to callbacks. FoodChips is the shared single-choice control, and tapping the chip that
 * is already selected reports null, which each caller maps to JsonNull or to a default.
 * FoodRecentMeals holds one confirm state for all its cards, so at most one recent meal waits for
 * confirmation at a time.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.mergeCloudJson
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogCard
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Shows the attempt status of one food item and reports changes as a status string plus an
 * optional attempt count.
 */
@Composable
fun FoodAttemptFields(
    item: JsonObject,
    enabled: Boolean,
    update: (String, Int?) -> Unit,
) {
    // The first matching rule wins: is_new true, or attempt_number 1 with no flag, gives "first";
    // is_new false gives "tried"; anything else, such as a missing flag with attempt_number 2,
    // gives "uncertain".
    val status = when {
        flag(item, "is_new") == true -> "first"
        integer(item, "attempt_number") == 1 -> "first"
        flag(item, "is_new") == false -> "tried"
        else -> "uncertain"
    }
    Text("尝试情况", style = MaterialTheme.typography.bodySmall)
    // Deselecting falls back to "uncertain". Choosing "tried" keeps a stored count only above 1
    // and caps it at 3, so 5 is sent as 3 and 1 is sent as null; the other choices always send
    // null.
    FoodChips(
        listOf("first" to "第一次", "tried" to "之前吃过", "uncertain" to "不确定"),
        status,
        { update(it ?: "uncertain", if (it == "tried") integer(item, "attempt_number")?.takeIf { count -> count > 1 }?.coerceAtMost(3) else null) },
        enabled,
        testTag = "food-attempt-${foodIdentity(item)}",
    )
    // Counts of 3 or more select the "3" chip, and deselecting a count sends ("tried", null).
    if (status == "tried") {
        FoodChips(
            listOf("2" to "第2次", "3" to "第3次及以上"),
            integer(item, "attempt_number")?.let { if (it >= 3) "3" else "$it" },
            { update("tried", it?.toInt()) },
            enabled,
            testTag = "food-attempt-count-${foodIdentity(item)}",
        )
    }
}

/**
 * base is the stored record and patch holds the pending edits; each control reads the merged item
 * but sends patch with only its own key replaced.
 */
@Composable
fun FoodMealFields(
    base: JsonObject,
    patch: JsonObject,
    change: (JsonObject) -> Unit,
    enabled: Boolean,
    birthDate: String?,
    timestamp: java.time.Instant,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    val item = mergeCloudJson(base, patch)
    // Falls back to -1 when birthDate is missing or fails to parse, which hides the meal-role row.
    // Months are whole calendar months in zone, so a meal one day short of the first birthday
    // counts as 11.
    val ageMonths = birthDate?.let { runCatching { parseCloudBirthDate(it, zone) }.getOrNull() }
        ?.let { java.time.temporal.ChronoUnit.MONTHS.between(it, timestamp.atZone(zone).toLocalDate()) } ?: -1L
    // The row is also shown when a role is already stored, so an older record keeps its role
    // editable.
    if (ageMonths >= 12 || text(item, "meal_role") != null) {
        Text("这次是", style = MaterialTheme.typography.titleSmall)
        FoodChips(
            listOf("mainMeal" to "正餐", "snack" to "加餐"),
            text(item, "meal_role"),
            { role -> change(patch.updated("meal_role", role?.let(::JsonPrimitive) ?: JsonNull)) },
            enabled,
            testTag = "food-meal-role",
        )
    }
    Text("质地（选填）", style = MaterialTheme.typography.titleSmall)
    // A stored texture that matches no option selects no chip; the patch leaves the key alone, so
    // the merged value keeps it.
    text(item, "texture")?.takeIf { stored -> foodTextures.none { it.first == stored } }?.let { Text("原记录有其他质地信息；未修改时会保留。", style = MaterialTheme.typography.bodySmall) }
    FoodChips(
        foodTextures,
        text(item, "texture"),
        { texture -> change(patch.updated("texture", texture?.let(::JsonPrimitive) ?: JsonNull)) },
        enabled,
        testTag = "food-meal-texture",
    )
    Text("同餐喝水（选填）", style = MaterialTheme.typography.titleSmall)
    // The raw text survives recomposition and saved state and starts from the merged value.
    val water = rememberSaveable { mutableStateOf(text(item, "water_ml").orEmpty()) }
    // The patch stores a number, while the input may hold a temporarily invalid string.
    // Resync the field from the merged value unless it already holds the same number.
    LaunchedEffect(item["water_ml"]) {
        // For example, typing "250." stores the number 250.0; the parsed field equals it, so the
        // trailing dot is kept instead of being replaced by text's rendering of the stored number.
        val latestNumber = item["water_ml"]
        val currentNumber = water.value.toDoubleOrNull()?.takeIf(Double::isFinite)
        val alreadyNormalized = currentNumber != null && (latestNumber as? JsonPrimitive)?.isString == false &&
            (latestNumber as? JsonPrimitive)?.doubleOrNull == currentNumber
        if (!alreadyNormalized) {
            val latest = text(item, "water_ml").orEmpty()
            // The field is written only when it differs, which avoids a needless state change.
            if (latest != water.value) water.value = latest
        }
    }
    OutlinedTextField(
        water.value,
        {
            water.value = it
            val number = it.toDoubleOrNull()?.takeIf(Double::isFinite)
            change(patch.updated("water_ml", when {
                // Clearing the field removes the amount as JsonNull rather than storing an empty
                // string.
                it.isBlank() -> JsonNull
                number != null -> JsonPrimitive(number)
                // Text that isn't a finite number is kept as a string.
                else -> JsonPrimitive(it)
            }))
        },
        Modifier.fillMaxWidth().testTag("record-solid-water"),
        enabled = enabled,
        label = { Text("喝水量（ml）") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
    Text("当餐观察（选填）", style = MaterialTheme.typography.titleSmall)
    // An empty tag list shows the "none" chip as selected.
    val tags = strings(item, "reaction_tags")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        foodReactions.forEach { (id, label) ->
            val selected = id in tags || (id == "none" && tags.isEmpty())
            FilterChip(
                selected,
                onClick = {
                    val next = when (id) {
                        "none" -> listOf("none")
                        in tags -> tags.filter { it != id && it != "none" }
                        else -> tags.filter { it != "none" } + id
                    }.ifEmpty { listOf("none") }
                    change(patch.updated("reaction_tags", JsonArray(next.map(::JsonPrimitive))))
                },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("record-food-reaction-$id"),
                enabled = enabled,
            )
        }
    }
    // This field reads the merged item directly; blank notes are stored as JsonNull.
    OutlinedTextField(
        text(item, "reaction_notes").orEmpty(),
        { change(patch.updated("reaction_notes", it.takeIf(String::isNotBlank)?.let(::JsonPrimitive) ?: JsonNull)) },
        Modifier.fillMaxWidth().testTag("record-food-reaction-notes"),
        enabled = enabled,
        label = { Text("观察备注") },
        maxLines = 4,
    )
    Text("只记录实际观察，不能判断是哪一种食材引起。", style = MaterialTheme.typography.bodySmall)
}

/**
 * Map plus replaces an existing key and builds a new object, so the receiver patch is left
 * unchanged.
 */
private fun Map<String, JsonElement>.updated(key: String, value: JsonElement): JsonObject =
    JsonObject(this + (key to value))

/**
 * Shows the first 2 events, or up to 5 when expanded; later events are never shown. A card is
 * marked current when its reuse key equals appliedKey.
 */
@Composable
fun FoodRecentMeals(events: List<CloudEvent>, enabled: Boolean, appliedKey: String? = null, apply: (CloudEvent) -> Unit) {
    val expanded = rememberSaveable { mutableStateOf(false) }
    val confirm = rememberSaveable { mutableStateOf<String?>(null) }
    Text("最近餐次", style = MaterialTheme.typography.titleSmall)
    events.take(if (expanded.value) 5 else 2).forEach { event ->
        val current = appliedKey == foodReuseContentKey(event)
        BabyLogCard {
            RecentMealContent(event, confirm, enabled, current, apply)
        }
    }
    // The toggle appears only when there are more than 2 events.
    if (events.size > 2) TextButton({ expanded.value = !expanded.value }, enabled = enabled) { Text(if (expanded.value) "收起最近餐次" else "查看更多最近餐次") }
    Text("带入后请确认本次食量、尝试情况与观察。不会带入原餐的不适、备注或喝水量。", style = MaterialTheme.typography.bodySmall)
}

/**
 * Items sharing a food identity are shown once, but change receives the full list with every entry
 * of that identity updated.
 */
@Composable
fun FoodHistoricalFields(items: List<JsonObject>, enabled: Boolean, change: (List<JsonObject>) -> Unit) {
    Text("历史补全不计入今天或观察窗口；不显示保存时间。", style = MaterialTheme.typography.bodySmall)
    val unique = items.distinctBy(::foodIdentity)
    unique.forEach { item ->
        Text(text(item, "name").orEmpty(), style = MaterialTheme.typography.titleSmall)
        // An approximate range shows the first 10 characters of each bound joined together; when
        // one bound is missing, only the other is shown.
        val uncertain = text(item, "date_precision") == "approximateRange"
        Text(
            if (uncertain) {
                "原记录大致范围：${listOfNotNull(text(item, "date_range_start")?.take(10), text(item, "date_range_end")?.take(10)).joinToString(" 至 ")}"
            } else {
                "日期不确定"
            },
        )
        // Keyed by food so each item keeps its own date selection.
        val key = rememberSaveable(foodIdentity(item)) { mutableStateOf<String?>(null) }
        FoodChips(
            FoodHistoryDate.entries.map { it.name to it.label },
            key.value,
            { value ->
                key.value = value
                // Deselecting maps to UNKNOWN. A one-item backfill draft is built for the current
                // instant and its keys are merged over the item; single() requires the draft to
                // hold exactly one item.
                val next = foodItems(foodBackfillDraft(listOf(FoodBackfillSelection(item, FoodHistoryDate.valueOf(value ?: "UNKNOWN"), flag(item, "had_reaction") == true)), java.time.Instant.now()).data).single()
                change(items.map { if (foodIdentity(it) == foodIdentity(item)) JsonObject(it + next) else it })
            },
            enabled,
        )
        Row(verticalAlignment = Alignment.Top) {
            // Unchecking writes JsonNull rather than false.
            Checkbox(checked = flag(item, "had_reaction") == true, { checked -> change(items.map { if (foodIdentity(it) == foodIdentity(item)) JsonObject(it + ("had_reaction" to if (checked) JsonPrimitive(true) else JsonNull)) else it }) }, enabled = enabled)
            Text("记得曾有不适记录")
        }
    }
}

/**
 * Single-choice chips; tapping the selected chip reports null. [wrap] lays them out over several
 * lines, otherwise they scroll in one row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FoodChips(
    options: List<Pair<String, String>>,
    selected: String?,
    onChange: (String?) -> Unit,
    enabled: Boolean,
    wrap: Boolean = true,
    testTag: String = "food-chip",
) {
    // The same chip list is placed in either layout.
    val chips: @Composable () -> Unit = {
        options.forEach { (id, label) ->
            FilterChip(
                selected == id,
                onClick = { onChange(if (selected == id) null else id) },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("$testTag-$id"),
                enabled = enabled,
            )
        }
    }
    if (wrap) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { chips() }
    else Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { chips() }
}

/**
 * One recent meal. Bringing it in asks once more, since it replaces what the form holds; [confirm]
 * keeps the id of the meal that waits for that answer.
 */
@Composable
private fun RecentMealContent(
    event: CloudEvent,
    confirm: MutableState<String?>,
    enabled: Boolean,
    current: Boolean,
    apply: (CloudEvent) -> Unit,
) {
    // The header shows the meal time and names, and a stored amount description appears below it
    // when present.
    Text(foodTime(event.timestamp) + " · " + mealNames(event), style = MaterialTheme.typography.bodyMedium)
    text(event.data, "amount_description")?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    when {
        // An applied meal shows only its marker, even if it is also waiting for confirmation.
        current -> Text("已带入", style = MaterialTheme.typography.labelMedium)
        confirm.value == event.id -> Row {
            // confirm is cleared before apply, so the pending prompt closes whatever apply does
            // next.
            TextButton({ confirm.value = null; apply(event) }, Modifier.testTag("food-recent-confirm-${event.id}"), enabled = enabled) { Text("确认带入") }
            TextButton({ confirm.value = null }, enabled = enabled) { Text("取消") }
        }
        else -> TextButton({ confirm.value = event.id }, Modifier.testTag("food-recent-${event.id}"), enabled = enabled) { Text("带入这一餐") }
    }
}
