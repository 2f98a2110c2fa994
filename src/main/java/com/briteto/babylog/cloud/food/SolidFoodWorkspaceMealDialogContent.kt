/*
 * Builds the body of a meal detail dialog as a Column-scoped composable lambda. It reads the meal
 * event's data and shows one text line per recorded attribute, skipping any attribute that is
 * absent. Food items are deduplicated with foodIdentity before they are listed. A closing
 * disclaimer is always shown. When canEditEvent allows it, an edit button clears the shared
 * mealDetailDelegate state and then passes the meal to onEditMeal.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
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

/**
 * The function returns a lambda instead of emitting UI, so the caller places it inside a
 * ColumnScope, such as a dialog body. The mealDetailDelegate value appears to drive whether the
 * detail dialog is shown.
 */
@Composable
internal fun SolidFoodWorkspaceMealDialogContent(
    meal: CloudEvent,
    canEditEvent: (CloudEvent) -> Boolean,
    mealDetailDelegate: MutableState<String?>,
    onEditMeal: (CloudEvent) -> Unit
): @Composable ColumnScope.() -> Unit = {
                                    Text(if (meal.data.solidMealHasKnownDate()) foodTime(meal.timestamp) else "历史补全，日期不确定")
                                    meal.data.foodItems().distinctBy(::foodIdentity).forEach { item ->
                                        val attempt = item.integer("attempt_number")
                                        // An attempt number of 1 wins over an explicit is_new of
                                        // false and labels the item a first try. If is_new is null
                                        // and the attempt is 2, the result is "尝试情况不确定" followed
                                        // by "（第2次）".
                                        val relation = if (item.flag("is_new") == true || attempt == 1) {
                                            "第一次尝试"
                                        } else if (item.flag("is_new") == false) {
                                            "之前吃过"
                                        } else {
                                            "尝试情况不确定"
                                        }
                                        // No suffix is added when the attempt is null, 0, 1 or
                                        // negative. A first try is already conveyed by the
                                        // relation text.
                                        val attemptText = if (attempt == null || attempt <= 1) {
                                            ""
                                        } else {
                                            // Counts are capped for display. An attempt of 2 gives
                                            // "（第2次）", while 3, 5 or any higher value gives
                                            // "（第3次及以上）".
                                            if (attempt >= 3) "（第3次及以上）" else "（第${attempt}次）"
                                        }
                                        // If the name is missing, an empty string is used, so the
                                        // line starts with " · ".
                                        Text("${item.text("name").orEmpty()} · $relation$attemptText")
                                    }
                                    meal.data.text("meal_role")?.let { role ->
                                        if (role == "mainMeal" || role == "snack") {
                                            // Any meal_role other than these two values renders
                                            // nothing.
                                            Text(if (role == "mainMeal") "正餐" else "加餐")
                                        }
                                    }
                                    meal.data.text("texture")?.let { texture ->
                                        Text("质地：${foodTextures.firstOrNull { it.first == texture }?.second ?: "其他已记录质地"}")
                                    }
                                    meal.data.text("amount_description")?.let { amount ->
                                        Text("食量：${SolidFoodCatalog.amountPreset(amount)?.label ?: amount}")
                                    }
                                    meal.data.text("water_ml")?.let { Text("同餐喝水：${it}毫升") }
                                    meal.data.strings("reaction_tags").takeIf { it.isNotEmpty() }?.let { tags ->
                                        Text(
                                            "当餐观察：${tags.joinToString("、") { tag ->
                                                foodReactions.firstOrNull { it.first == tag }?.second ?: "其他已记录观察"
                                            }}"
                                        )
                                    }
                                    meal.data.text("reaction_notes")?.let { Text("不适备注：$it") }
                                    meal.notes?.let { Text("备注：$it") }
                                    Text(
                                        "这些是当餐的记录，不代表已确认食材与不适的原因关系。",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    if (canEditEvent(meal)) {
                                        TextButton(onClick = {
                                            // Close the detail dialog before opening the editor
                                            mealDetailDelegate.value = null
                                            onEditMeal(meal)
                                        }) { Text("编辑") }
                                    }
                                }
