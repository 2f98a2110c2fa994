/*
 * Sorts audit action codes into three titled categories for display, each owning a fixed set of
 * actions.
 */
package com.briteto.babylog.cloud.audit

enum class ActivityGroup(val title: String, val detail: String, val actions: Set<String>) {
    MEMBER("成员管理", "加入、移除与家庭角色调整", setOf("member_joined", "member_role_updated", "member_removed")),
    INVITE("邀请码", "生成与撤销家庭邀请", setOf("invite_created", "invite_revoked")),
    DATA("数据操作", "导出、批量删除与宝宝档案删除", setOf("data_exported", "baby_events_deleted", "baby_deleted"));
    /**
     * Union of every group's actions, rebuilt on each read.
     */
    companion object { val visibleActions: Set<String> get() = entries.flatMap { it.actions }.toSet() }
}
