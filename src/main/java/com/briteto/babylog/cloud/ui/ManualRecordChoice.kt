/*
 * Bundles a kind, label, CareCategory and tag into one value-compared data class.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.ui.CareCategory

internal data class ManualRecordChoice(
    val kind: String,
    val label: String,
    val category: CareCategory,
    val tag: String,
)
