/*
 * Puts combined pair entries and per-baby timeline groups under one type, each giving a key, a
 * timestamp, a rank and a tie-breaker id so that a mixed list can be ordered.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.ui.TimelineGroup
import java.time.Instant

sealed interface TogetherTimelineAllItem {
    val key: String
    val sortTimestamp: Instant
    val orderRank: Int
    val tieBreakerId: String

    data class CombinedPair(
        val pair: TogetherCombinedPair,
    ) : TogetherTimelineAllItem {
        /**
         * The "pair-" prefix sets pair keys apart from the "baby-" keys of groups.
         */
        override val key: String = "pair-${pair.recordGroupId}"
        override val sortTimestamp: Instant = pair.sortTimestamp
        /**
         * Pairs take rank 0, while groups take babyOrder + 1, so babyOrder 0 and 1 give ranks 1
         * and 2.
         */
        override val orderRank: Int = 0
        override val tieBreakerId: String = pair.recordGroupId

        override fun toString(): String = "CombinedPair(contents=redacted)"
    }

    data class BabyGroup(
        val babyId: String,
        val babyOrder: Int,
        val group: TimelineGroup,
    ) : TogetherTimelineAllItem {
        override val key: String = "baby-$babyId-${group.key}"
        /**
         * A group is placed by its first event, using that event's timestamp and its id as the
         * tie-breaker.
         */
        override val sortTimestamp: Instant = group.first.timestamp
        override val orderRank: Int = babyOrder + 1
        override val tieBreakerId: String = group.first.id

        override fun toString(): String =
            "BabyGroup(order=$babyOrder, contents=redacted)"
    }
}
