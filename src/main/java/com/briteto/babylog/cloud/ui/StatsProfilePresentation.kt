package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.BasicStats
import java.time.LocalDate

 /**
  * accepts() rejects any result for another baby or computed under a different birth date,
  * poop-only flag or zone; two null birth dates match.
  */
 data class StatsProfilePresentation(
    val birthDate: LocalDate?,
    val poopOnly: Boolean,
    val zoneId: String,
) {
    /** 결과가 이 아기와 현재 프로필 설정(생일, 대변 전용, 시간대)으로 계산된 것인지 확인한다. */
    fun accepts(result: BasicStats, babyId: String): Boolean =
        result.babyId == babyId &&
            result.babyBirthDate == birthDate &&
            result.poopOnly == poopOnly &&
            result.zoneId == zoneId
}
