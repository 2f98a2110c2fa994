package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.together.TogetherAttemptProbeOutcome
import com.briteto.babylog.cloud.together.TogetherWriter
import com.briteto.babylog.ui.Haptics
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Gives both events and the record group fresh ids and clears the attempt markers.
internal fun rotateIds(
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    recordGroupId: MutableState<String>,
    attemptedCurrentIds: MutableState<Boolean>,
    editedWhileUncertain: MutableState<Boolean>,
    attemptedSingleBabyId: MutableState<String?>,
) {
    // New ids let the next save be treated as a new attempt rather than a retry of the uncertain
    // one.
    firstEventId.value = UUID.randomUUID().toString()
    secondEventId.value = UUID.randomUUID().toString()
    recordGroupId.value = UUID.randomUUID().toString()
    // With this cleared, later edits stop probing until another save attempt sets it again.
    attemptedCurrentIds.value = false
    editedWhileUncertain.value = false
    attemptedSingleBabyId.value = null
}

// Returns the (baby id, event id) pairs of the last attempt and whether it covered both babies.
internal fun currentAttemptTargets(
    targetOptions: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
): Pair<List<Pair<String, String>>, Boolean> {
    // A non-null id means the last attempt targeted one baby. Null means it targeted both.
    val singleBabyId = attemptedSingleBabyId.value
    if (singleBabyId != null) {
        // A baby id that does not match the first option is paired with the second event id.
        return listOf(
            singleBabyId to
                if (singleBabyId == targetOptions[0].baby.id) firstEventId.value else secondEventId.value
        ) to false
    }
    // This needs at least two target options, or indexing [1] throws.
    return listOf(
        targetOptions[0].baby.id to firstEventId.value,
        targetOptions[1].baby.id to secondEventId.value,
    ) to true
}

// An edit after an uncertain save attempt checks whether the attempted events were written.
internal fun onFieldEdited(
    saveInFlight: Boolean,
    scope: CoroutineScope,
    shownError: MutableState<String?>,
    attemptedCurrentIds: MutableState<Boolean>,
    editedWhileUncertain: MutableState<Boolean>,
    probingUncertainIds: MutableState<Boolean>,
    targetOptions: List<TogetherTargetOption>,
    attemptedSingleBabyId: MutableState<String?>,
    firstEventId: MutableState<String>,
    secondEventId: MutableState<String>,
    writer: TogetherWriter,
    haptics: Haptics,
    onSaved: (String) -> Unit,
    recordGroupId: MutableState<String>,
) {
    shownError.value = null
    if (attemptedCurrentIds.value) {
        // This is set even when no probe starts, so the edit is recorded while a probe or save is
        // still running.
        editedWhileUncertain.value = true
        // Only one probe runs at a time, and none runs while a save is in flight.
        if (!probingUncertainIds.value && !saveInFlight) {
            probingUncertainIds.value = true
            // Targets are read before the launch, so the probe checks the ids as they were when
            // the edit happened.
            val (targets, wasDual) = currentAttemptTargets(
                targetOptions,
                attemptedSingleBabyId,
                firstEventId,
                secondEventId,
            )
            scope.launch {
                val outcome = try {
                    writer.probeAttemptedEvents(targets, wasDual)
                } finally {
                    // The flag is reset even if the probe throws, so a later edit can start a new
                    // probe.
                    probingUncertainIds.value = false
                }
                when (outcome) {
                    is TogetherAttemptProbeOutcome.AlreadySaved -> {
                        haptics.confirm()
                        onSaved(
                            outcome.confirmed.notice
                                ?: "\u5df2\u4fdd\u5b58\uff0c\u8bf7\u5237\u65b0\u540e\u6838\u5bf9\u8bb0\u5f55"
                        )
                    }
                    // The attempted events are known to be absent, so fresh ids are safe for the
                    // next save.
                    TogetherAttemptProbeOutcome.ConfirmedAbsent -> rotateIds(
                        firstEventId,
                        secondEventId,
                        recordGroupId,
                        attemptedCurrentIds,
                        editedWhileUncertain,
                        attemptedSingleBabyId,
                    )
                    is TogetherAttemptProbeOutcome.ReadbackFailed -> shownError.value = outcome.message
                    // Nothing is shown here, and the ids and attempt markers stay as they are.
                    TogetherAttemptProbeOutcome.SessionEnded -> Unit
                }
            }
        }
    }
}

// Joins the sheet's field values into one NUL-separated string.
private fun snapshot(
    babyIds: MutableState<List<String>>,
    firstFlag: MutableState<Boolean>,
    text1: MutableState<String>,
    text2: MutableState<String>,
    text3: MutableState<String>,
    secondFlag: MutableState<Boolean>,
    text4: MutableState<String>,
    text5: MutableState<String>,
    text6: MutableState<String>,
    text7: MutableState<String>,
    text8: MutableState<String>,
    text9: MutableState<String>,
    text10: MutableState<String>,
    text11: MutableState<String>,
    text12: MutableState<String>,
    text13: MutableState<String>,
    text14: MutableState<String>,
    text15: MutableState<String>,
    text16: MutableState<String>,
    firstJson: MutableState<JsonObject>,
    text17: MutableState<String>,
    secondJson: MutableState<JsonObject>,
    text18: MutableState<String>,
    thirdJson: MutableState<JsonObject>,
    text19: MutableState<String>,
): String = listOf(
    babyIds.value.joinToString(","),
    firstFlag.value,
    text1.value,
    text2.value,
    text3.value,
    secondFlag.value,
    text4.value,
    text5.value,
    text6.value,
    text7.value,
    text8.value,
    text9.value,
    text10.value,
    text11.value,
    text12.value,
    text13.value,
    text14.value,
    text15.value,
    text16.value,
    firstJson.value.toString(),
    text17.value,
    secondJson.value.toString(),
    text18.value,
    thirdJson.value.toString(),
    text19.value,
).joinToString("\u0000")
