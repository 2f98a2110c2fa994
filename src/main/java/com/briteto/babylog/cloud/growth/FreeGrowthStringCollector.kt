package com.briteto.babylog.cloud.growth

// Accepts the value and does nothing with it.
private class FreeGrowthStringCollector : suspend (String) -> Unit {
    /**
     * Suspending, so it fits wherever a suspend String consumer is required.
     */
    override suspend fun invoke(value: String) {
    }
}
