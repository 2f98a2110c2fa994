package com.briteto.babylog.cloud.growth

/**
 * The growth reference a measurement is read against. The WHO tables here cover weight and length
 * for age only; the China 2022 tables cover every metric.
 */
enum class GrowthReferenceStandard {
    CHINA_2022,
    WHO_2006;

    fun supports(metric: GrowthMetric): Boolean =
        this == CHINA_2022 || metric == GrowthMetric.WEIGHT || metric == GrowthMetric.LENGTH

    fun row(metric: GrowthMetric, sex: String?, x: Double): GrowthReferenceRow? = when (this) {
        CHINA_2022 -> ChinaGrowthReference.row(metric, sex, x)
        WHO_2006 -> WhoGrowthReference.row(metric, sex, x)
    }
}
