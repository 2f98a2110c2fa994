package com.briteto.babylog.cloud.together

/**
 * All entries are scoped by environment and userId; clearAccount empties one scope, clearAll
 * empties every scope.
 */
interface TogetherPreferenceStore {
    fun pairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
    ): TogetherPairPreference

    fun setPairPreference(
        environment: String,
        userId: String,
        firstBabyId: String,
        secondBabyId: String,
        value: TogetherPairPreference,
    )

    fun activePair(environment: String, userId: String): List<String>

    /**
     * The list order is kept as given.
     */
    fun setActivePair(environment: String, userId: String, orderedBabyIds: List<String>)

    fun clearActivePair(environment: String, userId: String)

    fun clearAccount(environment: String, userId: String)

    fun clearAll()
}
