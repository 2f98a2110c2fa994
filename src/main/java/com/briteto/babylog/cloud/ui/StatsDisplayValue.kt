package com.briteto.babylog.cloud.ui

/** 숫자와 단위를 따로 담고, text는 둘을 이어 붙인 값이다. */
 data class StatsDisplayValue(val number: String, val unit: String = "") {
    /**
     * Recomputed on every read and left out of equals; "3" plus "ml" gives "3ml".
     */
    val text: String get() = number + unit
}
