/*
 * Bundles a day table's column descriptions with its rows, one per date.
 */
package com.briteto.babylog.cloud.ui

 data class StatsDayTable(
    val columns: List<StatsDayColumn>,
    val rows: List<StatsDayRow>,
)
