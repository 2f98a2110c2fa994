/*
 * Limits statistics to three categories, each tied to one CareCategory.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.ui.CareCategory

enum class StatsCategory(val care: CareCategory) {
    FEEDING(CareCategory.FEED),
    SLEEP(CareCategory.SLEEP),
    DIAPER(CareCategory.DIAPER),
}
