/*
 * Bundles one baby with its together state, birth date and home status; the date and status may be
 * null.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.together.TogetherBabyState
import java.time.LocalDate

internal data class TogetherParticipantView(
    val baby: CloudBaby,
    val state: TogetherBabyState,
    val birth: LocalDate?,
    val status: HomeStatus?,
)
