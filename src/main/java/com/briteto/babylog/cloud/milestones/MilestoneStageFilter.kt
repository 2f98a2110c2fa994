/*
 * Filter choices by stage timing, each carrying its display label.
 */
package com.briteto.babylog.cloud.milestones

enum class MilestoneStageFilter(val label: String) {
    ALL("全部阶段"),
    CURRENT("当前阶段可顺手记录"),
    LATER("以后也可记录"),
    BACKFILL("可选补记"),
}
