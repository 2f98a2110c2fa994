/*
 * Serves percentile reference rows for weight and length by sex. Each table row is widened once
 * into a GrowthReferenceRow when the object is first used, and lookups choose one of four cached
 * lists and pass it on for a lookup by x.
 */
package com.briteto.babylog.cloud.growth

object WhoGrowthReference {
    private val boysWeight: List<GrowthReferenceRow> =
        WhoGrowthTables.boysWeight.map { it.expanded() }
    private val girlsWeight: List<GrowthReferenceRow> =
        WhoGrowthTables.girlsWeight.map { it.expanded() }
    private val boysLength: List<GrowthReferenceRow> =
        WhoGrowthTables.boysHeight.map { it.expanded() }
    private val girlsLength: List<GrowthReferenceRow> =
        WhoGrowthTables.girlsHeight.map { it.expanded() }

    /**
     * The sex match is case-sensitive against "male" and "female", so null or any other string
     * gives an empty list.
     */
    fun rows(
        metric: GrowthMetric,
        sex: String?,
    ): List<GrowthReferenceRow> =
        when {
            metric == GrowthMetric.WEIGHT && sex == "male" -> boysWeight
            metric == GrowthMetric.WEIGHT && sex == "female" -> girlsWeight
            metric == GrowthMetric.LENGTH && sex == "male" -> boysLength
            metric == GrowthMetric.LENGTH && sex == "female" -> girlsLength
            else -> emptyList()
        }

    fun row(
        metric: GrowthMetric,
        sex: String?,
        x: Double,
    ): GrowthReferenceRow? = GrowthReferenceMath.row(x, rows(metric, sex))
}
