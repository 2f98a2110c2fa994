/*
 * Holds 30.4375 days per month, which is 365.25 divided by 12.
 */
package com.briteto.babylog.cloud.growth

internal const val GROWTH_DAYS_PER_MONTH = 30.4375
