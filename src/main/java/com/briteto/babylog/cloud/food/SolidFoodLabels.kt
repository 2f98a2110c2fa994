package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.ParentDateText
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** A meal's or observation's moment on the device's clock, e.g. "3月5日 12:30". */
fun foodTime(value: Instant): String = ParentDateText.shortDateTime(value)

/** The meal's food names, each once, in the order they were recorded. */
fun mealNames(meal: CloudEvent): String =
    meal.data.foodItems().mapNotNull { text(it, "name")?.trim()?.takeIf(String::isNotEmpty) }.distinct()
        .joinToString("、").ifEmpty { "辅食" }

/** A backfilled item's remembered range, or that its date is unknown. */
fun foodRangeLabel(item: JsonObject?): String =
    if (item != null && text(item, "date_precision") == "approximateRange") {
        "大致${listOfNotNull(text(item, "date_range_start")?.take(10), text(item, "date_range_end")?.take(10)).joinToString(" 至 ")}"
    } else {
        "日期不确定"
    }

/** The latest dated record of a food, else its latest backfilled range. */
fun foodLastRecordLabel(food: TrackedFood): String =
    food.last?.let { "最近 ${foodTime(it)}" } ?: foodRangeLabel(food.latestRange)

@Composable
internal fun RowScope.FoodObservationTriggerLabel(item: FoodObservation) {
    Text(foodTime(item.trigger.timestamp) + " · " + item.description)
}

@Composable
internal fun RowScope.MealOptionLabel(meal: CloudEvent) {
    Text(foodTime(meal.timestamp) + " · " + mealNames(meal))
}

/** Linking needs a chosen meal; anything else only acknowledges. */
@Composable
internal fun RowScope.ConfirmButtonLabel(canChoose: Boolean, mealId: MutableState<String?>) {
    Text(if (canChoose && mealId.value != null) "关联这一餐" else "知道了")
}

@Composable
internal fun RowScope.SaveButtonContent(saving: Boolean) {
    Text(if (saving) "保存中…" else "保存")
}

/** From 12 months on a solid record is a meal rather than complementary food. */
@Composable
internal fun RowScope.SolidFoodWorkspaceAddLabel(stage: FoodStage) {
    Text(if ((stage.months ?: -1L) >= 12L) "记录一餐" else "记录辅食")
}

@Composable
internal fun RowScope.SolidFoodSymptomLabel() {
    Text("记录不适")
}

@Composable
internal fun RowScope.SolidFoodAcknowledgeAllLabel() {
    Text("全部知道了")
}

@Composable
internal fun RowScope.SolidFoodDetailsLabel() {
    Text("查看这餐")
}
