/*
 * Lists three widget size classes, named by their grid dimensions.
 */
package com.briteto.babylog.widget

enum class QuickRecordSizeClass {
    SMALL_2X2,
    MEDIUM_4X2,
    LARGE_4X4
}
