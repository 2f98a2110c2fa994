/*
 * Coarse date buckets for a backfilled food, each with a display label.
 */
package com.briteto.babylog.cloud.food

enum class FoodHistoryDate(
    val label: String,
) {
    UNKNOWN("日期不确定"),
    MONTH("近一个月"),
    THREE_MONTHS("1–3个月前"),
    EARLIER("更早以前"),
}
