/*
 * Entry kinds with Chinese titles. DailyRecords treats SLEEP as an interval and the others as
 * instants.
 */
package com.briteto.babylog.domain

enum class RecordKind(val title: String) {
    FEED("奶瓶喂养"),
    SLEEP("睡眠"),
    DIAPER("尿布")
}
