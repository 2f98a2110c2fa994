/*
 * Turns a family audit JSON row into an immutable activity record and renders it as a one-line
 * Chinese message. decode reads the row and takes the role from metadata under a key chosen by
 * action. message then maps action and role codes to text, with generic wording for unknown codes.
 */
package com.briteto.babylog.cloud.audit

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.obj
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.model.parseCloudInstant
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class FamilyActivity(
    val id: String,
    val babyId: String,
    val actorId: String,
    val action: String,
    val targetSummary: String?,
    val role: String?,
    val createdAt: Instant,
) {
    /**
     * Computed on each read as the first ActivityGroup whose actions contain this action, or null
     * if none does.
     */
    val group: ActivityGroup?
        get() = ActivityGroup.entries.find { action in it.actions }

    fun message(actorName: String): String {
        // Null, empty or whitespace-only summaries fall back to the generic family-member wording,
        // so a message never has a blank target.
        val target = targetSummary?.trim().orEmpty().ifEmpty { "家庭成员" }
        val role = when (role) {
            "owner" -> "所有者"
            "admin" -> "管理员"
            "member" -> "管理员"
            "caregiver" -> "照护者"
            "viewer" -> "只读成员"
            else -> "成员"
        }
        // Unlisted actions get a generic label, and member_joined names only the target, ignoring
        // actorName.
        return when (action) {
            "member_joined" -> "${target}加入家庭"
            "member_removed" -> "${actorName}移除了$target"
            "member_role_updated" -> "${actorName}将${target}的角色改为$role"
            "invite_created" -> "${actorName}生成了${role}邀请码"
            "invite_revoked" -> "${actorName}撤销了邀请码"
            "baby_deleted" -> "${actorName}删除了宝宝档案"
            "baby_events_deleted" -> "${actorName}删除了当前宝宝的全部记录"
            "data_exported" -> "${actorName}导出了宝宝数据"
            else -> "家庭活动"
        }
    }

    companion object {
        fun decode(row: JsonObject): FamilyActivity {
            val metadata = row.obj("metadata")
            // Role changes store the new role under a different metadata key
            val roleKey = if (text(row, "action") == "member_role_updated") {
                "new_role"
            } else {
                "role"
            }
            // A missing id, baby_id, actor_user_id, action or created_at makes requireNotNull
            // throw IllegalArgumentException, while the target summary and role stay nullable.
            return FamilyActivity(
                id = requireNotNull(text(row, "id")).canonicalId(),
                babyId = requireNotNull(text(row, "baby_id")).canonicalId(),
                actorId = requireNotNull(text(row, "actor_user_id")).canonicalId(),
                action = requireNotNull(text(row, "action")),
                targetSummary = text(row, "target_summary"),
                role = metadata?.let { text(it, roleKey) },
                createdAt = requireNotNull(text(row, "created_at")).parseCloudInstant(),
            )
        }
    }
}
