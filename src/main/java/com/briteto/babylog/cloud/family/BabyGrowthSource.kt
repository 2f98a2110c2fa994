/*
 * Selects which recorded birth detail a save overwrites, clearing the other.
 */
package com.briteto.babylog.cloud.family

enum class BabyGrowthSource {
    GESTATION,
    DUE_DATE,
}
