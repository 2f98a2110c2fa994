/*
 * Holds shared-session screen state: the feature switch, the session, per-baby state, onboarding
 * ids, an end notice and a write flag.
 */
package com.briteto.babylog.cloud.together

data class TogetherUiState(
    val enabled: Boolean = false,
    val session: TogetherSession? = null,
    val babies: Map<String, TogetherBabyState> = emptyMap(),
    val onboardingPairIds: List<String>? = null,
    /** Notice shown once the session has ended. */
    val endedNotice: String? = null,
    val writing: Boolean = false,
) {
    /**
     * Both the feature switch and a present session are needed.
     */
    val active: Boolean
        get() = enabled && session != null
    /**
     * True only when some session baby id maps to state with loading set; unmapped ids or a null
     * session give false.
     */
    val anyLoading: Boolean
        get() = session?.babyIds?.any { id -> babies[id]?.loading == true } == true

    override fun toString(): String =
        "TogetherUiState(enabled=$enabled, active=$active, writing=$writing, contents=redacted)"
}
