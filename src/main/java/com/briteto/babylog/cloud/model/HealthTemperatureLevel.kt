/*
 * Three fever-reference outcomes, each carrying the advice message shown for that reading.
 */
package com.briteto.babylog.cloud.model

enum class HealthTemperatureLevel(val message: String) {
    BELOW_REFERENCE("按当前测温方式，未达到发热参考范围。"),
    REACHES_REFERENCE("达到当前测温方式的发热参考范围。请同时观察宝宝的精神、吃奶和呼吸等状态。"),
    YOUNG_INFANT_REACHES_REFERENCE("3个月以内宝宝达到发热参考范围，建议尽快联系医生或就医。")
}
