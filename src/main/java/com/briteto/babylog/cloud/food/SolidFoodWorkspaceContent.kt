/*
 * Renders the detail body for one tracked solid food: a status header, first and last dated times,
 * a one-line count summary, then each appearance with its items, texture, amount, water, reactions
 * and notes, and finally related observations close in time. Every action button clears the shared
 * `detail` state before firing its callback or setting `observationId`, which hands control from
 * this view to the chosen action.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.solidMealHasKnownDate
import com.briteto.babylog.cloud.model.text
import java.time.Duration
import java.time.Instant

@Composable
internal fun ColumnScope.SolidFoodWorkspaceContent(
    food: TrackedFood,
    canAdd: Boolean,
    now: Instant,
    detail: MutableState<String?>,
    onRecordSymptom: (String?) -> Unit,
    archive: FoodArchive,
    key: String,
    canEditEvent: (CloudEvent) -> Boolean,
    onEditMeal: (CloudEvent) -> Unit,
    observationId: MutableState<String?>,
    foodState: FoodUiState,
) {
    Text(food.status.label, style = MaterialTheme.typography.titleMedium)
    if (food.status == FoodStatus.AMBIGUOUS) Text("有不适的餐次包含多种食材，无法确定对应哪一种。")
    Text("首次明确日期记录：${food.first?.let(::foodTime) ?: "无明确日期"}")
    Text("最近明确日期记录：${food.last?.let(::foodTime) ?: "无明确日期"}")
    // Appearances without an ordinal render as history backfills below and are left out of this
    // meal count.
    val fedCount = food.appearances.count { it.ordinal != null }
    Text(
        listOf(
            if (fedCount > 0) "已加载记录中${fedCount}餐" else "进食日期待补全",
            if (food.attempts > 0) "尝试次数至少${food.attempts}次" else "尝试次数待补全",
            if (food.reactionCount > 0) "${food.reactionCount}条不适记录" else "未记录不适",
        ).joinToString("；") + "。",
    )
    if (canAdd) TextButton({
        // Latest dated meal from the past three days, if any
        val matches = food.appearances.map { it.event }.filter { meal ->
            solidMealHasKnownDate(meal.data) && Duration.between(meal.timestamp, now).seconds.let { it in 0L..259_200L }
        }
        // 259,200 seconds is 72 hours, so a meal 80,000 seconds old qualifies; a meal timestamped
        // after `now` gives a negative duration and is dropped. When nothing qualifies, the
        // symptom is recorded with a null meal id.
        val latestMatch = matches.maxByOrNull { it.timestamp }
        detail.value = null; onRecordSymptom(latestMatch?.id)
    }) { Text("在相关餐次后记录不适") }
    // Appearances are shown in the reverse of their list order.
    food.appearances.asReversed().forEach { appearance ->
        HorizontalDivider()
        Text(
            appearance.ordinal?.let { "第${it}餐 · ${foodTime(appearance.event.timestamp)}" }
                ?: "历史补全 · ${foodRangeLabel(appearance.items.firstOrNull())}",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            foodItems(appearance.event.data).joinToString("、") { item ->
                val identity = foodArchiveIdentity(item)
                // Brackets mark the item whose archive identity equals `key`, so the tracked food
                // stands out in mixed meals.
                if (identity == key) "【${item.text("name").orEmpty()}】" else item.text("name").orEmpty()
            },
        )
        appearance.event.data.text("texture")?.let { rawTexture ->
            Text("质地：${foodTextures.firstOrNull { it.first == rawTexture }?.second ?: "其他已记录质地"}")
        }
        appearance.event.data.text("amount_description")?.let { rawAmount ->
            Text("食量：${SolidFoodCatalog.amountPreset(rawAmount)?.label ?: rawAmount}")
        }
        appearance.event.data.text("water_ml")?.let { Text("同餐喝水：${it}毫升") }
        // Reaction tags are listed only when the meal passes the recorded-reaction check; tags
        // missing from `foodReactions` get a generic label.
        if (appearance.event.data.hasRecordedFoodReaction()) {
            val recordedReactions = appearance.event.data.foodReactionTags()
            if (recordedReactions.isNotEmpty()) {
                val reactionLabel = recordedReactions.joinToString("、") { tag ->
                    foodReactions.firstOrNull { it.first == tag }?.second ?: "其他已记录观察"
                }
                Text("当餐记录：$reactionLabel")
            }
            appearance.event.data.text("reaction_notes")?.takeIf { it.isNotBlank() }?.let { notes ->
                Text("不适备注：$notes")
            }
        }
        appearance.event.notes?.let { Text("备注：$it") }
        // The correction button appears only for events that `canEditEvent` accepts.
        if (canEditEvent(appearance.event)) TextButton({ detail.value = null; onEditMeal(appearance.event) }) { Text("更正本餐记录") }
    }
    val related = food.relatedObservations(archive)
    // The section header is skipped when no related observations exist.
    if (related.isNotEmpty()) Text("相关的时间接近记录", style = MaterialTheme.typography.titleMedium)
    related.forEach { item ->
        TextButton({ detail.value = null; observationId.value = item.trigger.id }, content = SolidFoodWorkspaceObservationContent(item, foodState))
    }
}
