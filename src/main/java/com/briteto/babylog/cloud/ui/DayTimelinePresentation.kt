/*
 * Puts a timeline state into loading for a requested day, baby, identity and selection version,
 * keeping the current state only when all four match.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.data.CloudIdentity
import java.time.LocalDate

internal fun DayTimelineUiState.loadingFor(
    day: LocalDate, babyId: String, identity: CloudIdentity, selectionVersion: Long
): DayTimelineUiState =
    if (this.day == day && this.babyId == babyId && this.identity == identity &&
        this.selectionVersion == selectionVersion
    ) {
        // Same request again, so the other fields stay and only the previous error is cleared.
        copy(loading = true, error = null)
    } else {
        // Any key differs, so earlier results are dropped rather than shown under the wrong day or
        // baby.
        DayTimelineUiState(
            day = day,
            loading = true,
            babyId = babyId,
            identity = identity,
            selectionVersion = selectionVersion
        )
    }
