/*
 * Groups a feeding form's method, amount, minutes and water preset as raw strings.
 */
package com.briteto.babylog.cloud.ui

internal data class FeedingFormSpec(
    val method: String,
    val amount: String,
    val minutes: String,
    val waterPreset: String,
)
