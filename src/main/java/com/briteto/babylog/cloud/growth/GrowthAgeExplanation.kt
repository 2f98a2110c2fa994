/*
 * Builds the ordered Chinese lines that explain to parents how the growth reference age was chosen
 * for a given day. It resolves GrowthAge once and recovers the due date from the signed corrected
 * days. It then adds the reference date, actual age, an optional due date line, and a correction
 * line or a fallback line keyed on the reason. The two-year cutoff date, an optional
 * source-conflict notice and fixed disclaimers follow.
 */
package com.briteto.babylog.cloud.growth

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.ui.ParentDateText
import java.time.LocalDate
import java.time.ZoneId

object GrowthAgeExplanation {
    fun lines(baby: CloudBaby, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<String> {
        val age = GrowthAge.resolve(baby, day, zone)
        val birth = runCatching { parseCloudBirthDate(baby.birthDate, zone) }.getOrNull()
        // Corrected days count from the due date to day, so subtracting them recovers the due
        // date; for example, corrected 7 puts the due date 7 days before day. This line appears
        // whenever resolve set a due date, even if correction is not used.
        val due = age.signedCorrectedDays?.let { day.minusDays(it.toLong()) }
        return buildList {
            add("参考日期：${ParentDateText.fullDate(day)}")
            add("实际年龄：${age.actualDays?.let { "${it}天" } ?: "暂无法计算"}（从出生日期按日历日计算）")
            if (due != null) add(
                (if (baby.raw.text("gestational_age_weeks") != null) "按出生孕周推算的预产期" else "已记录的预产期") +
                    "：${ParentDateText.fullDate(due)}"
            )
            if (age.usesCorrection) {
                add(
                    "校正年龄：${age.signedCorrectedDays}天。" +
                        "实际年龄减去提前出生的天数，用于此次年龄生长参考。"
                )
            } else {
                add(
                    when {
                        age.beforeDueDate -> "尚未到预产期：保留测量原值，暂不使用足月婴儿的年龄百分位。"
                        age.reason == "beforeBirth" -> "此次日期早于出生日期：保留原值，暂不计算年龄百分位。"
                        age.reason == "disabled" -> "已关闭校正年龄，按实际年龄参考；预产期前仍不计算年龄百分位。"
                        age.reason == "cutoff" -> "已满实际2周岁，从第二个生日开始按实际年龄参考。"
                        age.reason == "notPreterm" -> "当前资料未标记早产，按实际年龄参考。"
                        age.reason == "notPretermGestation" ->
                            "出生孕周 / 预产期资料不属于当前早产校正范围，按实际年龄参考。"
                        else -> "出生孕周 / 预产期资料不足或不适用，暂按实际年龄参考，可在宝宝资料核对。"
                    }
                )
            }
            if (birth != null) {
                // This is the same two-year boundary that resolve uses for the cutoff reason, and
                // it is shown even when correction never applied.
                val cutoff = birth.plusYears(2)
                add("校正截止日期：${ParentDateText.fullDate(cutoff)}（实际2周岁生日）")
            }
            if (age.sourceConflict) add("出生孕周与预产期资料不一致，当前优先使用出生孕周。请在宝宝资料核对来源。")
            add("历史测量按各自日期重新计算参考年龄；更改出生资料会更新参考年龄和百分位，测量原值不变。")
            add("校正年龄只用于成长参考与相应报告，不改变日常记录日期，也不直接决定疫苗、辅食或其他照护安排。")
            add("身长别体重按同次身长与体重参考，与年龄校正独立。百分位是近似参考，不能用于诊断。")
        }
    }
}
