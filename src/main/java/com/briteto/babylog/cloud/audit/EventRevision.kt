/*
 * Models one change to a baby's event, decoded from a JSON row. decode requires the ids, the
 * action and a timestamp. It canonicalizes each id, and actionLabel maps the action to Chinese
 * display text.
 */
package com.briteto.babylog.cloud.audit

import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import com.briteto.babylog.cloud.model.text
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class EventRevision(
    val id: String,
    val babyId: String,
    val eventId: String,
    val actorId: String,
    val action: String,
    val summary: String?,
    val changedAt: Instant,
) {
    /**
     * Any other action gets a generic label. decode rejects such actions, but the constructor does
     * not.
     */
    val actionLabel: String
        get() = when (action) {
            "created" -> "创建了记录"
            "updated" -> "修改了记录"
            "deleted" -> "删除了记录"
            "restore" -> "恢复了记录"
            else -> "更新了记录"
        }

    companion object {
        fun decode(row: JsonObject): EventRevision {
            return EventRevision(
                id = canonicalId(requireNotNull(row.text("id"))),
                babyId = canonicalId(requireNotNull(row.text("baby_id"))),
                eventId = canonicalId(requireNotNull(row.text("event_id"))),
                actorId = canonicalId(requireNotNull(row.text("actor_user_id"))),
                action = requireNotNull(row.text("action")).also {
                    // Only the four actions that actionLabel names pass here; any other value
                    // makes require throw.
                    require(it in setOf("created", "updated", "deleted", "restore"))
                },
                summary = row.text("summary"),
                changedAt = parseCloudInstant(requireNotNull(row.text("changed_at") ?: row.text("created_at"))),
            )
        }
    }
}
