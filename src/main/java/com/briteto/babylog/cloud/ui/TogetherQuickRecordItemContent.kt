/*
 * Adapts the quick-record section to caller-owned state: its button callbacks do not act directly
 * but write into the MutableState holders passed in, so the caller reacts to the changed values.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.together.TogetherUiState

@Composable
internal fun LazyItemScope.TogetherQuickRecordItemContent(
    writableParticipants: List<TogetherParticipantView>,
    stacked: Boolean,
    togetherState: TogetherUiState,
    dualInitialSelectedIds: MutableState<List<String>?>,
    dualInitialFeedMethod: MutableState<String?>,
    dualInitialDiaperType: MutableState<String?>,
    dualLaunchNonce: MutableState<Long>,
    dualMode: MutableState<TogetherDualRecordMode?>,
    targetBabyChooserKind: MutableState<String?>,
    otherPickerOpen: MutableState<Boolean>,
) {
    // The lambdas are positional: the first receives the chosen dual mode, the second asks the
    // baby chooser for the "solid" kind, and the third opens the other-record picker.
    TogetherQuickRecordSection(
        writableParticipants,
        stacked,
        togetherState.writing,
        { mode ->
            // Clear any preset selection and bump the nonce so the dual-record sheet relaunches fresh
            dualInitialSelectedIds.value = null
            dualInitialFeedMethod.value = null
            dualInitialDiaperType.value = null
            dualLaunchNonce.value += 1
            dualMode.value = mode
        },
        { targetBabyChooserKind.value = "solid" },
        { otherPickerOpen.value = true },
    )
}
