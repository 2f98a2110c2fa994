/*
 * Reads and writes a baby's record-module settings through a ScopedFeatureGateway. load fetches
 * the baby row, decodes it and confirms the caller's role did not change during the read. save
 * validates the chosen modules and diaper scope, then builds a patch holding only the fields that
 * differ from the baseline. It hands that patch to SharedSettingsCas, with load as its way to
 * re-read the row. After the write it reads the role again and returns fresh settings.
 */
package com.briteto.babylog.cloud.settings

import com.briteto.babylog.cloud.data.CloudGateway
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.supplements.SupplementScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RecordModuleRepository(
    gateway: CloudGateway,
    current: (SupplementScope) -> Boolean
) {
    /**
     * Every remote read and write in this class goes through this wrapper, built from the gateway
     * and the scope predicate.
     */
    private val remote = ScopedFeatureGateway(gateway, current)

    suspend fun load(scope: SupplementScope): RecordModuleSettings {
        val role = remote.role(scope)
        // With limit=2, singleOrNull can spot a duplicate; zero or two rows both end in FORBIDDEN.
        val rows = remote.rows(scope, "/rest/v1/babies?id=eq.${scope.babyId}&select=*&limit=2")
        val raw = rows.singleOrNull() ?: throw CloudException(CloudFailure.FORBIDDEN)
        // Decode errors are routed to remote.invalid() rather than escaping as
        // IllegalArgumentException.
        val baby = try { CloudBaby.decode(raw) } catch (e: IllegalArgumentException) { remote.invalid() }
        if (baby.id != scope.babyId) remote.invalid()
        // The role must not have changed while the row was being read.
        if (role != remote.role(scope)) throw CloudException(CloudFailure.CONFLICT)
        remote.check(scope)
        return RecordModuleSettings(baby, role)
    }

    suspend fun save(scope: SupplementScope, baseline: RecordModuleSettings,
        enabled: Set<String>, diaperScope: String): RecordModuleSettings {
        require(baseline.baby.id == scope.babyId)
        if (enabled.isEmpty() || !enabled.all(recordModuleLabels::containsKey)) {
            throw IllegalArgumentException("请至少保留一个记录项目")
        }
        if (diaperScope !in setOf("all", "poop_only")) throw IllegalArgumentException("请选择尿布记录范围")
        // Keys follow recordModuleLabels order, so {"sleep","feeding"} becomes
        // ["feeding","sleep"]; unknown baseline types are appended after them unchanged.
        val canonicalKeys = recordModuleLabels.keys.filter(enabled::contains)
        val canonicalTypes = JsonArray(canonicalKeys.map(::JsonPrimitive) + baseline.unknownTypes)
        val patch = buildJsonObject {
            // A field goes into the patch only when it differs from the baseline; if nothing
            // changed, the patch is empty.
            if (enabled != baseline.enabled) put("tracking_event_types", canonicalTypes)
            if (diaperScope != baseline.diaperScope) put("diaper_tracking_scope", diaperScope)
        }
        // The reload callback gives the save a fresh baby and role.
        val updated = SharedSettingsCas.save(baseline.baby, patch, {
            load(scope).let { it.baby to it.role }
        }, { call -> remote.call(scope, call) })
        val role = remote.role(scope)
        // The role is read again after the write, and only owner or admin get a result back.
        if (role !in setOf("owner", "admin")) throw CloudException(CloudFailure.FORBIDDEN)
        remote.check(scope)
        return RecordModuleSettings(updated, role)
    }
}
