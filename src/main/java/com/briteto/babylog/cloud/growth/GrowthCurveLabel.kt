/*
 * One percentile curve's label and its vertical chart position.
 */
package com.briteto.babylog.cloud.growth

data class GrowthCurveLabel(val percentile: Int, val y: Float)
