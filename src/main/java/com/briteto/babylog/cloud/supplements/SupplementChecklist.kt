/*
 * Builds today's supplement checklist. Each event is mapped once to the plan it belongs to, and
 * due plans matched by an event are set apart. Due plans are then reordered so untaken ones come
 * first, and events matching no due plan go to otherEvents.
 */
package com.briteto.babylog.cloud.supplements

import com.briteto.babylog.cloud.model.CloudEvent
import java.time.Instant

/**
 * Splits today's events into those taken for a due plan and the rest,
 * listing due plans that are not yet taken first.
 */
internal data class SupplementChecklist(
    val orderedDue: List<SupplementPlan>,
    val takenEvents: Map<String, CloudEvent>,
    val otherEvents: List<CloudEvent>,
) {
    companion object {
        fun project(
            duePlans: List<SupplementPlan>,
            todayEvents: List<CloudEvent>,
            metadata: SupplementMetadata,
            now: Instant,
        ): SupplementChecklist {
            val dueIds = duePlans.map(SupplementPlan::id).toSet()
            // Event ids are the keys, so if two events share an id, the later association wins.
            val associations = todayEvents.associate { event ->
                event.id to supplementAssociation(event, metadata, now)
            }
            val takenEvents = linkedMapOf<String, CloudEvent>()
            for (event in todayEvents) {
                val association = associations[event.id] ?: continue
                // If several events match one plan, the later event replaces the earlier one, but
                // the plan keeps its first insertion position.
                if (association in dueIds) takenEvents[association] = event
            }
            return SupplementChecklist(
                orderedDue = duePlans.filterNot { takenEvents.containsKey(it.id) } + duePlans.filter { takenEvents.containsKey(it.id) },
                takenEvents = takenEvents,
                otherEvents = todayEvents.filter { associations[it.id] !in dueIds },
            )
        }
    }
}
