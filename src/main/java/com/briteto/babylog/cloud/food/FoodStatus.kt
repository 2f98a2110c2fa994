/*
 * Lists the states a food can be in, from a reaction to untried, each with a display label.
 */
package com.briteto.babylog.cloud.food

enum class FoodStatus(
    val label: String,
) {
    REACTION("有不适记录"),
    AMBIGUOUS("同餐有不适记录"),
    WATCHING("观察中"),
    TRIED("已尝试"),
    RANGE("大致日期"),
    UNKNOWN("日期不确定"),
    UNTRIED("尚无记录"),
}
