/*
 * Defines the chart metrics; WEIGHT and WEIGHT_LENGTH both read the weight_kg field.
 */
package com.briteto.babylog.cloud.growth

enum class GrowthMetric(val title: String, val unit: String, val field: String) {
    WEIGHT("体重", "kg", "weight_kg"),
    LENGTH("身长 / 身高", "cm", "height_cm"),
    HEAD("头围", "cm", "head_circumference_cm"),
    WEIGHT_LENGTH("身长别体重", "kg", "weight_kg")
}
