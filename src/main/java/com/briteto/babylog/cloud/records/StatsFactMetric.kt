/*
 * Lists the stat metrics, each tagged with the category string used by the coverage rules, a
 * display title and a unit.
 */
package com.briteto.babylog.cloud.records

enum class StatsFactMetric(val category: String, val title: String, val unit: String) {
    BOTTLE("feeding", "瓶喂总量", "毫升"),
    FORMULA("feeding", "配方奶", "毫升"),
    BREAST_BOTTLE("feeding", "瓶喂母乳", "毫升"),
    NURSING("feeding", "亲喂时长", "分钟"),
    FEED_COUNT("feeding", "喂奶次数", "次"),
    SLEEP("sleep", "睡眠时长", "分钟"),
    SLEEP_COUNT("sleep", "睡眠次数", "次"),
    NIGHT("sleep", "夜间睡眠", "分钟"),
    WAKES("sleep", "夜醒", "次"),
    WET("diaper", "有尿次数", "次"),
    POOP("diaper", "有便次数", "次"),
    DIAPER("diaper", "换尿布次数", "次"),
    /**
     * Water and solid food metrics fall under the feeding category.
     */
    WATER("feeding", "已填写水量", "毫升"),
    WATER_COUNT("feeding", "喝水记录", "次"),
    SOLID("feeding", "辅食餐次", "餐")
}
