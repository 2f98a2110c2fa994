/*
 * Defines two together-recording modes, each pairing a display title with a care category and a
 * scope string.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.ui.CareCategory

enum class TogetherDualRecordMode(
    val title: String,
    val category: CareCategory,
    val scope: String,
) {
    FEEDING("一起记录喂养", CareCategory.FEED, "feeding"),
    DIAPER("一起记录换尿布", CareCategory.DIAPER, "diaper"),
}
