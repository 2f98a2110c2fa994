package com.briteto.babylog.cloud.growth

data class WhoGrowthTableRow(
    val ageMonths: Double,
    val p3: Double,
    val p50: Double,
    val p97: Double,
) {
    // Fills in the intermediate percentiles by linear steps of one percentile point
    // between p3 and p50, and between p50 and p97.
    fun expanded(): GrowthReferenceRow {
        // p3 to p50 and p50 to p97 each span 47 percentile points, so offsets 7, 22, 25 and 40
        // land on p10, p25, p75 and p90. Boys weight, month 0: (3.3 - 2.5) / 47 ≈ 0.017, so p10 ≈
        // 2.62.
        val stepUpper = (p50 - p3) / 47.0
        val stepLower = (p97 - p50) / 47.0
        return GrowthReferenceRow(
            ageMonths,
            p3,
            p3 + 7 * stepUpper,
            p3 + 22 * stepUpper,
            p50,
            p50 + 25 * stepLower,
            p50 + 40 * stepLower,
            p97,
        )
    }
}
