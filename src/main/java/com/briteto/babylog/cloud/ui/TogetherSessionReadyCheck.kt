package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState

// Ready once the session changed or every baby of the active session has finished loading.
internal class TogetherSessionReadyCheck(
    private val activeSession: TogetherSession,
) {
    /**
     * A changed or cleared session counts as ready at once, as does an empty baby list; a baby
     * missing from state blocks readiness.
     */
    operator fun invoke(state: TogetherUiState): Boolean =
        state.session?.sessionToken != activeSession.sessionToken ||
            activeSession.babyIds.all { state.babies[it]?.loading == false }
}
