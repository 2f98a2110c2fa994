/*
 * Holds sex-specific growth reference tables for children aged 0 to 24 months: weight, length and
 * head circumference by age in months, and weight by length in cm. Every table is a read-only list
 * of GrowthReferenceRow, and each row is built from eight numbers: the key first, then seven
 * values from the -3 SD column through the median to the +3 SD column. The object is a Kotlin
 * singleton, so each list is built once when the object is first accessed and is then shared by
 * all callers in the module. Nothing here sorts, searches or validates rows. The ascending key
 * order and the column order are kept only by how the literals are written, so an edited row must
 * keep both.
 */
package com.briteto.babylog.cloud.growth

/**
 * 0–2 岁分性别体格生长参照行。
 * 行按首列升序。
 */
internal object ChinaGrowthTables {

    /**
     * Weight by age, with 25 rows keyed 0 through 24 one month apart, so a whole-month age m sits
     * at index m. For example, the 12-month row reads 8.8 at -2 SD, 10.1 at the median and 11.5 at
     * +2 SD. The bands are not symmetric. At 24 months the gap from +2 SD to +3 SD is 1.0 (14.4 to
     * 15.4), while the gap from -3 SD to -2 SD is only 0.6 (10.4 to 11.0). A position between
     * columns therefore has to use the two neighbouring columns rather than one fixed SD width.
     */
    val boysWeightAge: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(0.0, 2.8, 3.0, 3.2, 3.5, 3.7, 4.0, 4.2),
        GrowthReferenceRow(1.0, 3.7, 3.9, 4.2, 4.6, 4.9, 5.2, 5.6),
        GrowthReferenceRow(2.0, 4.7, 5.0, 5.4, 5.8, 6.2, 6.7, 7.1),
        GrowthReferenceRow(3.0, 5.5, 5.9, 6.3, 6.8, 7.3, 7.8, 8.3),
        GrowthReferenceRow(4.0, 6.1, 6.5, 7.0, 7.5, 8.1, 8.6, 9.2),
        GrowthReferenceRow(5.0, 6.6, 7.0, 7.5, 8.0, 8.6, 9.2, 9.8),
        GrowthReferenceRow(6.0, 6.9, 7.4, 7.9, 8.4, 9.1, 9.7, 10.3),
        GrowthReferenceRow(7.0, 7.2, 7.7, 8.2, 8.8, 9.5, 10.1, 10.8),
        GrowthReferenceRow(8.0, 7.5, 8.0, 8.5, 9.1, 9.8, 10.4, 11.1),
        GrowthReferenceRow(9.0, 7.7, 8.2, 8.7, 9.4, 10.1, 10.8, 11.5),
        GrowthReferenceRow(10.0, 7.9, 8.4, 9.0, 9.6, 10.3, 11.0, 11.8),
        GrowthReferenceRow(11.0, 8.1, 8.6, 9.2, 9.8, 10.6, 11.3, 12.0),
        GrowthReferenceRow(12.0, 8.3, 8.8, 9.4, 10.1, 10.8, 11.5, 12.3),
        GrowthReferenceRow(13.0, 8.4, 9.0, 9.6, 10.3, 11.0, 11.7, 12.5),
        GrowthReferenceRow(14.0, 8.6, 9.2, 9.7, 10.5, 11.2, 12.0, 12.8),
        GrowthReferenceRow(15.0, 8.8, 9.3, 9.9, 10.7, 11.4, 12.2, 13.0),
        GrowthReferenceRow(16.0, 9.0, 9.5, 10.1, 10.9, 11.7, 12.4, 13.3),
        GrowthReferenceRow(17.0, 9.1, 9.7, 10.3, 11.1, 11.9, 12.7, 13.5),
        GrowthReferenceRow(18.0, 9.3, 9.9, 10.5, 11.3, 12.1, 12.9, 13.8),
        GrowthReferenceRow(19.0, 9.5, 10.1, 10.7, 11.5, 12.3, 13.2, 14.0),
        GrowthReferenceRow(20.0, 9.7, 10.3, 10.9, 11.7, 12.6, 13.4, 14.3),
        GrowthReferenceRow(21.0, 9.8, 10.5, 11.1, 11.9, 12.8, 13.7, 14.6),
        GrowthReferenceRow(22.0, 10.0, 10.6, 11.3, 12.2, 13.0, 13.9, 14.8),
        GrowthReferenceRow(23.0, 10.2, 10.8, 11.5, 12.4, 13.3, 14.2, 15.1),
        GrowthReferenceRow(24.0, 10.4, 11.0, 11.7, 12.6, 13.5, 14.4, 15.4),
    )

    /**
     * Uses the same month keys and the same 25-row layout as boysWeightAge, so the two lists line
     * up index for index. The values differ by sex. At 12 months the median here is 9.4 against
     * 10.1 for boys, so reading the wrong list shifts the median by 0.7 at that age.
     */
    val girlsWeightAge: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(0.0, 2.7, 2.9, 3.1, 3.3, 3.6, 3.8, 4.1),
        GrowthReferenceRow(1.0, 3.5, 3.7, 4.0, 4.3, 4.6, 4.9, 5.3),
        GrowthReferenceRow(2.0, 4.4, 4.7, 5.0, 5.4, 5.8, 6.2, 6.6),
        GrowthReferenceRow(3.0, 5.1, 5.4, 5.8, 6.2, 6.7, 7.2, 7.6),
        GrowthReferenceRow(4.0, 5.6, 6.0, 6.4, 6.9, 7.4, 7.9, 8.4),
        GrowthReferenceRow(5.0, 6.0, 6.4, 6.9, 7.4, 7.9, 8.5, 9.1),
        GrowthReferenceRow(6.0, 6.4, 6.8, 7.2, 7.8, 8.4, 9.0, 9.6),
        GrowthReferenceRow(7.0, 6.7, 7.1, 7.6, 8.1, 8.8, 9.4, 10.0),
        GrowthReferenceRow(8.0, 6.9, 7.4, 7.9, 8.4, 9.1, 9.7, 10.4),
        GrowthReferenceRow(9.0, 7.2, 7.6, 8.1, 8.7, 9.4, 10.0, 10.8),
        GrowthReferenceRow(10.0, 7.4, 7.8, 8.3, 9.0, 9.6, 10.3, 11.1),
        GrowthReferenceRow(11.0, 7.6, 8.0, 8.6, 9.2, 9.9, 10.6, 11.4),
        GrowthReferenceRow(12.0, 7.7, 8.2, 8.8, 9.4, 10.1, 10.9, 11.6),
        GrowthReferenceRow(13.0, 7.9, 8.4, 9.0, 9.6, 10.4, 11.1, 11.9),
        GrowthReferenceRow(14.0, 8.1, 8.6, 9.2, 9.8, 10.6, 11.3, 12.2),
        GrowthReferenceRow(15.0, 8.3, 8.8, 9.3, 10.0, 10.8, 11.6, 12.4),
        GrowthReferenceRow(16.0, 8.4, 9.0, 9.5, 10.3, 11.0, 11.8, 12.7),
        GrowthReferenceRow(17.0, 8.6, 9.1, 9.7, 10.5, 11.3, 12.1, 12.9),
        GrowthReferenceRow(18.0, 8.8, 9.3, 9.9, 10.7, 11.5, 12.3, 13.2),
        GrowthReferenceRow(19.0, 9.0, 9.5, 10.1, 10.9, 11.7, 12.6, 13.5),
        GrowthReferenceRow(20.0, 9.1, 9.7, 10.3, 11.1, 12.0, 12.8, 13.8),
        GrowthReferenceRow(21.0, 9.3, 9.9, 10.5, 11.3, 12.2, 13.1, 14.0),
        GrowthReferenceRow(22.0, 9.5, 10.1, 10.7, 11.5, 12.4, 13.3, 14.3),
        GrowthReferenceRow(23.0, 9.7, 10.3, 10.9, 11.7, 12.6, 13.6, 14.6),
        GrowthReferenceRow(24.0, 9.8, 10.4, 11.1, 11.9, 12.9, 13.8, 14.8),
    )

    // length_age_boys：年龄(月) SD3neg SD2neg SD1neg SD0 SD1 SD2 SD3
    val boysLengthAge: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(0.0, 47.6, 48.7, 49.9, 51.2, 52.5, 53.6, 54.8),
        GrowthReferenceRow(1.0, 51.3, 52.5, 53.8, 55.1, 56.5, 57.7, 59.0),
        GrowthReferenceRow(2.0, 54.9, 56.2, 57.5, 59.0, 60.4, 61.7, 63.0),
        GrowthReferenceRow(3.0, 58.0, 59.4, 60.7, 62.2, 63.7, 65.1, 66.4),
        GrowthReferenceRow(4.0, 60.5, 61.9, 63.3, 64.8, 66.4, 67.8, 69.1),
        GrowthReferenceRow(5.0, 62.5, 63.9, 65.4, 66.9, 68.5, 69.9, 71.3),
        GrowthReferenceRow(6.0, 64.2, 65.7, 67.1, 68.7, 70.3, 71.8, 73.2),
        GrowthReferenceRow(7.0, 65.7, 67.2, 68.7, 70.3, 71.9, 73.4, 74.9),
        GrowthReferenceRow(8.0, 67.1, 68.6, 70.1, 71.7, 73.4, 74.9, 76.4),
        GrowthReferenceRow(9.0, 68.3, 69.8, 71.4, 73.1, 74.7, 76.3, 77.8),
        GrowthReferenceRow(10.0, 69.5, 71.0, 72.6, 74.3, 76.0, 77.6, 79.1),
        GrowthReferenceRow(11.0, 70.7, 72.2, 73.8, 75.5, 77.3, 78.8, 80.4),
        GrowthReferenceRow(12.0, 71.7, 73.3, 74.9, 76.7, 78.5, 80.1, 81.6),
        GrowthReferenceRow(13.0, 72.8, 74.4, 76.0, 77.8, 79.6, 81.2, 82.8),
        GrowthReferenceRow(14.0, 73.8, 75.4, 77.1, 78.9, 80.7, 82.4, 84.0),
        GrowthReferenceRow(15.0, 74.8, 76.5, 78.1, 80.0, 81.8, 83.5, 85.1),
        GrowthReferenceRow(16.0, 75.8, 77.5, 79.2, 81.0, 82.9, 84.6, 86.3),
        GrowthReferenceRow(17.0, 76.8, 78.5, 80.2, 82.1, 84.0, 85.7, 87.4),
        GrowthReferenceRow(18.0, 77.7, 79.4, 81.2, 83.1, 85.0, 86.8, 88.5),
        GrowthReferenceRow(19.0, 78.6, 80.4, 82.1, 84.1, 86.1, 87.8, 89.6),
        GrowthReferenceRow(20.0, 79.6, 81.3, 83.1, 85.1, 87.1, 88.9, 90.6),
        GrowthReferenceRow(21.0, 80.5, 82.3, 84.1, 86.1, 88.1, 89.9, 91.7),
        GrowthReferenceRow(22.0, 81.4, 83.2, 85.0, 87.0, 89.1, 90.9, 92.7),
        GrowthReferenceRow(23.0, 82.2, 84.1, 85.9, 88.0, 90.0, 91.9, 93.7),
        GrowthReferenceRow(24.0, 82.4, 84.2, 86.1, 88.2, 90.3, 92.2, 94.0),
    )

    /**
     * Length by age for girls, with the same 0 to 24 month keys and column order as boysLengthAge.
     * At 24 months the median is 87.0, against 88.2 in the boys' table. The -3 SD to +3 SD span in
     * that row is 81.2 to 92.8, which is much wider than the spread of any head-circumference row.
     * Code that compares a measurement against these rows must pick the table by measure as well
     * as by sex.
     */
    val girlsLengthAge: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(0.0, 46.8, 47.9, 49.1, 50.3, 51.6, 52.7, 53.8),
        GrowthReferenceRow(1.0, 50.4, 51.6, 52.8, 54.1, 55.4, 56.6, 57.8),
        GrowthReferenceRow(2.0, 53.8, 55.0, 56.3, 57.7, 59.1, 60.4, 61.6),
        GrowthReferenceRow(3.0, 56.7, 58.0, 59.3, 60.8, 62.2, 63.5, 64.8),
        GrowthReferenceRow(4.0, 59.1, 60.4, 61.7, 63.3, 64.8, 66.1, 67.4),
        GrowthReferenceRow(5.0, 61.0, 62.4, 63.8, 65.3, 66.9, 68.2, 69.6),
        GrowthReferenceRow(6.0, 62.7, 64.1, 65.5, 67.1, 68.7, 70.1, 71.5),
        GrowthReferenceRow(7.0, 64.2, 65.6, 67.1, 68.7, 70.3, 71.7, 73.1),
        GrowthReferenceRow(8.0, 65.6, 67.0, 68.5, 70.1, 71.7, 73.2, 74.7),
        GrowthReferenceRow(9.0, 66.8, 68.3, 69.8, 71.5, 73.1, 74.6, 76.1),
        GrowthReferenceRow(10.0, 68.1, 69.6, 71.1, 72.8, 74.5, 76.0, 77.5),
        GrowthReferenceRow(11.0, 69.2, 70.8, 72.3, 74.0, 75.7, 77.3, 78.8),
        GrowthReferenceRow(12.0, 70.4, 71.9, 73.5, 75.2, 77.0, 78.6, 80.1),
        GrowthReferenceRow(13.0, 71.4, 73.0, 74.6, 76.4, 78.2, 79.8, 81.4),
        GrowthReferenceRow(14.0, 72.5, 74.1, 75.7, 77.5, 79.3, 81.0, 82.6),
        GrowthReferenceRow(15.0, 73.5, 75.2, 76.8, 78.6, 80.5, 82.1, 83.8),
        GrowthReferenceRow(16.0, 74.6, 76.2, 77.9, 79.7, 81.6, 83.3, 84.9),
        GrowthReferenceRow(17.0, 75.5, 77.2, 78.9, 80.8, 82.7, 84.4, 86.1),
        GrowthReferenceRow(18.0, 76.5, 78.2, 79.9, 81.9, 83.8, 85.5, 87.2),
        GrowthReferenceRow(19.0, 77.5, 79.2, 80.9, 82.9, 84.8, 86.6, 88.3),
        GrowthReferenceRow(20.0, 78.4, 80.2, 81.9, 83.9, 85.9, 87.6, 89.4),
        GrowthReferenceRow(21.0, 79.3, 81.1, 82.9, 84.9, 86.9, 88.7, 90.4),
        GrowthReferenceRow(22.0, 80.2, 82.0, 83.8, 85.8, 87.9, 89.7, 91.5),
        GrowthReferenceRow(23.0, 81.1, 82.9, 84.7, 86.8, 88.8, 90.7, 92.5),
        GrowthReferenceRow(24.0, 81.2, 83.0, 84.9, 87.0, 89.1, 90.9, 92.8),
    )

    // head_age_boys：年龄(月) SD3neg SD2neg SD1neg SD0 SD1 SD2 SD3
    val boysHeadAge: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(0.0, 31.9, 32.7, 33.4, 34.3, 35.2, 36.0, 36.8),
        GrowthReferenceRow(1.0, 34.8, 35.5, 36.2, 37.0, 37.8, 38.5, 39.2),
        GrowthReferenceRow(2.0, 36.9, 37.6, 38.3, 39.1, 39.9, 40.6, 41.3),
        GrowthReferenceRow(3.0, 38.3, 39.0, 39.7, 40.5, 41.3, 42.0, 42.7),
        GrowthReferenceRow(4.0, 39.4, 40.1, 40.8, 41.6, 42.4, 43.1, 43.9),
        GrowthReferenceRow(5.0, 40.3, 41.0, 41.7, 42.5, 43.4, 44.1, 44.9),
        GrowthReferenceRow(6.0, 41.1, 41.8, 42.5, 43.4, 44.2, 44.9, 45.7),
        GrowthReferenceRow(7.0, 41.8, 42.5, 43.2, 44.0, 44.9, 45.6, 46.4),
        GrowthReferenceRow(8.0, 42.4, 43.1, 43.8, 44.6, 45.5, 46.2, 47.0),
        GrowthReferenceRow(9.0, 42.8, 43.5, 44.3, 45.1, 46.0, 46.7, 47.5),
        GrowthReferenceRow(10.0, 43.2, 43.9, 44.7, 45.5, 46.4, 47.1, 47.9),
        GrowthReferenceRow(11.0, 43.6, 44.3, 45.0, 45.8, 46.7, 47.5, 48.3),
        GrowthReferenceRow(12.0, 43.8, 44.6, 45.3, 46.1, 47.0, 47.8, 48.6),
        GrowthReferenceRow(13.0, 44.1, 44.8, 45.5, 46.4, 47.2, 48.0, 48.8),
        GrowthReferenceRow(14.0, 44.3, 45.0, 45.8, 46.6, 47.5, 48.2, 49.0),
        GrowthReferenceRow(15.0, 44.5, 45.2, 46.0, 46.8, 47.7, 48.5, 49.3),
        GrowthReferenceRow(16.0, 44.7, 45.4, 46.2, 47.0, 47.9, 48.7, 49.4),
        GrowthReferenceRow(17.0, 44.9, 45.6, 46.3, 47.2, 48.0, 48.8, 49.6),
        GrowthReferenceRow(18.0, 45.1, 45.8, 46.5, 47.4, 48.2, 49.0, 49.8),
        GrowthReferenceRow(19.0, 45.2, 46.0, 46.7, 47.5, 48.4, 49.2, 50.0),
        GrowthReferenceRow(20.0, 45.4, 46.1, 46.9, 47.7, 48.6, 49.4, 50.2),
        GrowthReferenceRow(21.0, 45.6, 46.3, 47.0, 47.9, 48.8, 49.6, 50.4),
        GrowthReferenceRow(22.0, 45.7, 46.5, 47.2, 48.1, 48.9, 49.7, 50.5),
        GrowthReferenceRow(23.0, 45.9, 46.6, 47.4, 48.2, 49.1, 49.9, 50.7),
        GrowthReferenceRow(24.0, 46.0, 46.7, 47.5, 48.3, 49.2, 50.0, 50.8),
    )

    /**
     * Head circumference by age for girls, with the same month keys and layout as boysHeadAge. The
     * monthly change is far from even. The median rises by 2.4 from month 0 to month 1 (33.9 to
     * 36.3), but only by 0.1 to 0.2 per month near the end (47.1 to 47.2 to 47.3). Adjacent rows
     * therefore describe very different growth rates depending on age.
     */
    val girlsHeadAge: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(0.0, 31.5, 32.3, 33.1, 33.9, 34.8, 35.6, 36.3),
        GrowthReferenceRow(1.0, 34.2, 34.9, 35.6, 36.3, 37.1, 37.8, 38.5),
        GrowthReferenceRow(2.0, 36.2, 36.8, 37.5, 38.2, 39.0, 39.6, 40.3),
        GrowthReferenceRow(3.0, 37.5, 38.1, 38.8, 39.5, 40.3, 41.0, 41.6),
        GrowthReferenceRow(4.0, 38.5, 39.1, 39.8, 40.6, 41.4, 42.1, 42.7),
        GrowthReferenceRow(5.0, 39.3, 40.0, 40.7, 41.5, 42.3, 43.0, 43.7),
        GrowthReferenceRow(6.0, 40.0, 40.7, 41.4, 42.2, 43.0, 43.8, 44.5),
        GrowthReferenceRow(7.0, 40.7, 41.4, 42.1, 42.9, 43.7, 44.5, 45.2),
        GrowthReferenceRow(8.0, 41.2, 42.0, 42.7, 43.5, 44.3, 45.0, 45.8),
        GrowthReferenceRow(9.0, 41.7, 42.4, 43.2, 44.0, 44.8, 45.6, 46.3),
        GrowthReferenceRow(10.0, 42.1, 42.9, 43.6, 44.4, 45.2, 46.0, 46.8),
        GrowthReferenceRow(11.0, 42.5, 43.2, 44.0, 44.8, 45.6, 46.4, 47.1),
        GrowthReferenceRow(12.0, 42.8, 43.5, 44.3, 45.1, 45.9, 46.7, 47.5),
        GrowthReferenceRow(13.0, 43.1, 43.8, 44.5, 45.4, 46.2, 47.0, 47.8),
        GrowthReferenceRow(14.0, 43.3, 44.1, 44.8, 45.6, 46.5, 47.3, 48.0),
        GrowthReferenceRow(15.0, 43.5, 44.3, 45.0, 45.9, 46.7, 47.5, 48.3),
        GrowthReferenceRow(16.0, 43.7, 44.5, 45.2, 46.1, 46.9, 47.7, 48.5),
        GrowthReferenceRow(17.0, 43.9, 44.6, 45.4, 46.2, 47.1, 47.9, 48.7),
        GrowthReferenceRow(18.0, 44.1, 44.8, 45.6, 46.4, 47.3, 48.1, 48.8),
        GrowthReferenceRow(19.0, 44.2, 45.0, 45.7, 46.6, 47.4, 48.2, 49.0),
        GrowthReferenceRow(20.0, 44.4, 45.1, 45.9, 46.7, 47.6, 48.4, 49.2),
        GrowthReferenceRow(21.0, 44.6, 45.3, 46.1, 46.9, 47.8, 48.6, 49.4),
        GrowthReferenceRow(22.0, 44.7, 45.4, 46.2, 47.1, 47.9, 48.7, 49.5),
        GrowthReferenceRow(23.0, 44.8, 45.6, 46.3, 47.2, 48.1, 48.9, 49.7),
        GrowthReferenceRow(24.0, 45.0, 45.7, 46.5, 47.3, 48.2, 49.0, 49.8),
    )

    // weight_length：长度(cm) SD3neg SD2neg SD1neg SD0 SD1 SD2 SD3
    val boysWeightLength: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(45.0, 2.0, 2.1, 2.2, 2.3, 2.5, 2.6, 2.7),
        GrowthReferenceRow(50.0, 2.8, 2.9, 3.1, 3.3, 3.5, 3.7, 3.9),
        GrowthReferenceRow(55.0, 3.9, 4.1, 4.3, 4.6, 4.9, 5.2, 5.5),
        GrowthReferenceRow(60.0, 5.2, 5.4, 5.7, 6.1, 6.5, 6.8, 7.2),
        GrowthReferenceRow(65.0, 6.4, 6.7, 7.1, 7.5, 7.9, 8.4, 8.9),
        GrowthReferenceRow(70.0, 7.5, 7.8, 8.2, 8.7, 9.2, 9.7, 10.3),
        GrowthReferenceRow(75.0, 8.4, 8.8, 9.2, 9.7, 10.3, 10.9, 11.5),
        GrowthReferenceRow(80.0, 9.3, 9.7, 10.1, 10.7, 11.3, 11.9, 12.6),
        GrowthReferenceRow(85.0, 10.2, 10.6, 11.1, 11.7, 12.3, 13.0, 13.7),
        GrowthReferenceRow(90.0, 11.2, 11.6, 12.1, 12.8, 13.5, 14.2, 14.9),
        GrowthReferenceRow(92.0, 11.6, 12.0, 12.6, 13.2, 13.9, 14.7, 15.5),
    )

    /**
     * Weight by length for girls, keyed by length in cm rather than by age. It starts at 50, where
     * the boys' table starts at 45, so it has 10 rows against 11 and the same index gives
     * different keys: index 0 is 45 cm for boys but 50 cm here. In both tables the keys step by 5
     * up to 90 and then by 2 to 92. The index therefore cannot be derived from the length with one
     * formula, and lengths below the first key or above 92 have no row. For example, the 70 cm row
     * gives a median of 8.4 here against 8.7 for boys.
     */
    val girlsWeightLength: List<GrowthReferenceRow> = listOf(
        GrowthReferenceRow(50.0, 2.8, 2.9, 3.1, 3.3, 3.5, 3.7, 3.9),
        GrowthReferenceRow(55.0, 3.9, 4.1, 4.3, 4.6, 4.9, 5.1, 5.4),
        GrowthReferenceRow(60.0, 5.1, 5.4, 5.6, 6.0, 6.3, 6.7, 7.1),
        GrowthReferenceRow(65.0, 6.2, 6.5, 6.9, 7.3, 7.7, 8.1, 8.6),
        GrowthReferenceRow(70.0, 7.2, 7.6, 7.9, 8.4, 8.9, 9.4, 9.9),
        GrowthReferenceRow(75.0, 8.1, 8.5, 8.9, 9.4, 9.9, 10.5, 11.1),
        GrowthReferenceRow(80.0, 9.4, 9.8, 10.3, 10.8, 11.5, 12.1, 12.7),
        GrowthReferenceRow(85.0, 10.3, 10.8, 11.2, 11.8, 12.5, 13.2, 13.9),
        GrowthReferenceRow(90.0, 11.3, 11.8, 12.3, 12.9, 13.6, 14.3, 15.1),
        GrowthReferenceRow(92.0, 11.7, 12.2, 12.7, 13.4, 14.1, 14.8, 15.6),
    )
}
