/*
 * Filter choices by recorded state, each carrying its display label.
 */
package com.briteto.babylog.cloud.milestones

enum class MilestoneRecordedFilter(val label: String) {
    ALL("全部项目"),
    RECORDED("已记录"),
    UNRECORDED("未记录"),
}
