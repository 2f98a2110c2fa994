/*
 * Picks a reference table for a growth metric and sex, then hands the row lookup and percentile
 * label to GrowthReferenceMath; row relies on rows for its table.
 */
package com.briteto.babylog.cloud.growth

object ChinaGrowthReference {
    /**
     * Only the exact strings "male" and "female" choose a table; null or any other value, such as
     * "Male", yields an empty list, which row still passes on.
     */
    fun rows(metric: GrowthMetric, sex: String?): List<GrowthReferenceRow> = when (sex) {
        "male" -> when (metric) {
            GrowthMetric.WEIGHT -> ChinaGrowthTables.boysWeightAge
            GrowthMetric.LENGTH -> ChinaGrowthTables.boysLengthAge
            GrowthMetric.HEAD -> ChinaGrowthTables.boysHeadAge
            GrowthMetric.WEIGHT_LENGTH -> ChinaGrowthTables.boysWeightLength
        }
        "female" -> when (metric) {
            GrowthMetric.WEIGHT -> ChinaGrowthTables.girlsWeightAge
            GrowthMetric.LENGTH -> ChinaGrowthTables.girlsLengthAge
            GrowthMetric.HEAD -> ChinaGrowthTables.girlsHeadAge
            GrowthMetric.WEIGHT_LENGTH -> ChinaGrowthTables.girlsWeightLength
        }
        else -> emptyList()
    }

    fun row(metric: GrowthMetric, sex: String?, x: Double): GrowthReferenceRow? =
        GrowthReferenceMath.row(x, rows(metric, sex))

    fun percentile(value: Double, row: GrowthReferenceRow): String? = GrowthReferenceMath.percentile(value, row)
}
