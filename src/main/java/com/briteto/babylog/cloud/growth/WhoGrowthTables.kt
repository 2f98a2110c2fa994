/*
 * Holds four fixed tables, length and weight for each sex, where every row gives the 3rd, 50th and
 * 97th percentile at one age in months. Ages step monthly from 0 to 12 and then every three months
 * to 24, so the gap between rows triples after the first year. WhoGrowthReference maps each list
 * once through expanded and keeps this row order, so edits here change every reference row built
 * from it.
 */
package com.briteto.babylog.cloud.growth

/**
 * Each row becomes eight values by equal steps from p3 to p50 and from p50 to p97. For the boys'
 * weight row at age 0 (2.5, 3.3, 4.3), the lower step is 0.8/47 ≈ 0.0170, giving about 2.62 and
 * 2.87, and the upper step is 1.0/47 ≈ 0.0213, giving about 3.83 and 4.15.
 */
object WhoGrowthTables {
    // Length-for-age, 0 to 24 months
    val boysHeight = listOf(
        WhoGrowthTableRow(0.0, 46.1, 49.9, 53.7),   // Age 0
        WhoGrowthTableRow(1.0, 50.8, 54.7, 58.6),   // Age 1
        WhoGrowthTableRow(2.0, 53.8, 58.4, 62.4),   // Age 2
        WhoGrowthTableRow(3.0, 56.4, 61.4, 65.5),   // Age 3
        WhoGrowthTableRow(4.0, 58.6, 63.9, 68.0),   // Age 4
        WhoGrowthTableRow(5.0, 60.6, 65.9, 70.1),   // Age 5
        WhoGrowthTableRow(6.0, 62.0, 67.6, 72.0),   // Age 6
        WhoGrowthTableRow(7.0, 63.3, 69.2, 73.9),   // Age 7
        WhoGrowthTableRow(8.0, 64.6, 70.6, 75.5),   // Age 8
        WhoGrowthTableRow(9.0, 65.6, 72.0, 77.1),   // Age 9
        WhoGrowthTableRow(10.0, 66.8, 73.3, 78.5),  // Age 10
        WhoGrowthTableRow(11.0, 68.6, 74.5, 79.8),  // Age 11
        WhoGrowthTableRow(12.0, 69.6, 75.7, 81.0),  // Age 12
        WhoGrowthTableRow(15.0, 73.2, 79.1, 84.7),  // Age 15
        WhoGrowthTableRow(18.0, 76.0, 82.3, 88.1),  // Age 18
        WhoGrowthTableRow(21.0, 78.6, 85.1, 91.2),  // Age 21
        WhoGrowthTableRow(24.0, 81.7, 87.8, 93.9),  // Age 24
    )

    /**
     * Girls' length uses the same seventeen age points as the boys' list, 0 to 12 and then 15, 18,
     * 21 and 24, and both weight lists repeat those points.
     */
    val girlsHeight = listOf(
        WhoGrowthTableRow(0.0, 45.6, 49.1, 52.9),   // Age 0
        WhoGrowthTableRow(1.0, 49.8, 53.7, 57.6),   // Age 1
        WhoGrowthTableRow(2.0, 52.4, 57.1, 61.1),   // Age 2
        WhoGrowthTableRow(3.0, 55.0, 59.8, 64.0),   // Age 3
        WhoGrowthTableRow(4.0, 57.3, 62.1, 66.4),   // Age 4
        WhoGrowthTableRow(5.0, 59.1, 64.0, 68.5),   // Age 5
        WhoGrowthTableRow(6.0, 60.6, 65.7, 70.4),   // Age 6
        WhoGrowthTableRow(7.0, 62.0, 67.3, 72.1),   // Age 7
        WhoGrowthTableRow(8.0, 63.4, 68.7, 73.5),   // Age 8
        WhoGrowthTableRow(9.0, 64.5, 70.1, 75.0),   // Age 9
        WhoGrowthTableRow(10.0, 65.6, 71.5, 76.4),  // Age 10
        WhoGrowthTableRow(11.0, 66.7, 72.8, 77.8),  // Age 11
        WhoGrowthTableRow(12.0, 68.9, 74.0, 79.2),  // Age 12
        WhoGrowthTableRow(15.0, 72.0, 77.5, 83.0),  // Age 15
        WhoGrowthTableRow(18.0, 74.8, 80.7, 86.3),  // Age 18
        WhoGrowthTableRow(21.0, 77.5, 83.7, 89.5),  // Age 21
        WhoGrowthTableRow(24.0, 80.0, 86.4, 92.9),  // Age 24
    )

    // Weight-for-age, 0 to 24 months
    val boysWeight = listOf(
        WhoGrowthTableRow(0.0, 2.5, 3.3, 4.3),
        WhoGrowthTableRow(1.0, 3.4, 4.5, 5.8),      // Month 1
        WhoGrowthTableRow(2.0, 4.3, 5.6, 7.1),      // Month 2
        WhoGrowthTableRow(3.0, 5.1, 6.4, 8.0),
        WhoGrowthTableRow(4.0, 5.6, 7.0, 8.7),
        WhoGrowthTableRow(5.0, 6.1, 7.5, 9.3),
        WhoGrowthTableRow(6.0, 6.4, 7.9, 9.8),
        WhoGrowthTableRow(7.0, 6.7, 8.3, 10.3),
        WhoGrowthTableRow(8.0, 7.0, 8.6, 10.7),
        WhoGrowthTableRow(9.0, 7.2, 8.9, 11.0),
        WhoGrowthTableRow(10.0, 7.5, 9.2, 11.4),
        WhoGrowthTableRow(11.0, 7.7, 9.4, 11.7),
        WhoGrowthTableRow(12.0, 7.8, 9.6, 12.0),
        WhoGrowthTableRow(15.0, 8.4, 10.3, 12.9),
        WhoGrowthTableRow(18.0, 9.0, 10.9, 13.7),
        WhoGrowthTableRow(21.0, 9.5, 11.5, 14.5),
        WhoGrowthTableRow(24.0, 10.0, 12.2, 15.3),
    )

    /**
     * No list here has a row below 0 or beyond 24 months. An age such as 30 months, or one between
     * 12 and 15, has no row of its own and is left to whatever the lookup does with the expanded
     * list.
     */
    val girlsWeight = listOf(
        WhoGrowthTableRow(0.0, 2.4, 3.2, 4.2),
        WhoGrowthTableRow(1.0, 3.2, 4.2, 5.5),      // Month 1
        WhoGrowthTableRow(2.0, 3.9, 5.1, 6.6),      // Month 2
        WhoGrowthTableRow(3.0, 4.5, 5.8, 7.5),
        WhoGrowthTableRow(4.0, 5.0, 6.4, 8.2),
        WhoGrowthTableRow(5.0, 5.4, 6.9, 8.8),
        WhoGrowthTableRow(6.0, 5.7, 7.3, 9.3),
        WhoGrowthTableRow(7.0, 6.0, 7.6, 9.8),
        WhoGrowthTableRow(8.0, 6.3, 7.9, 10.2),
        WhoGrowthTableRow(9.0, 6.5, 8.2, 10.5),
        WhoGrowthTableRow(10.0, 6.7, 8.5, 10.9),
        WhoGrowthTableRow(11.0, 6.9, 8.7, 11.2),
        WhoGrowthTableRow(12.0, 7.1, 8.9, 11.5),
        WhoGrowthTableRow(15.0, 7.6, 9.6, 12.4),
        WhoGrowthTableRow(18.0, 8.1, 10.2, 13.2),
        WhoGrowthTableRow(21.0, 8.6, 10.9, 13.9),
        WhoGrowthTableRow(24.0, 9.0, 11.5, 14.8),
    )
}
