/*
 * Holds a temperature level and the young-infant ear caution flag.
 */
package com.briteto.babylog.cloud.model

data class HealthTemperatureAssessment(val level: HealthTemperatureLevel, val showsYoungInfantEarCaution: Boolean)
