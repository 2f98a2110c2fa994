/*
 * Always clears the profile and family views. When the cloud state requires verification, it also
 * closes admission, the baby sheet, the pair picker and any open page.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState

internal suspend fun cloudWorkspaceResetEffect(
    profile: MutableState<CloudBaby?>,
    familyOpen: MutableState<Boolean>,
    state: State<CloudState>,
    admission: MutableState<Boolean>,
    babySheet: MutableState<Boolean>,
    pairPickerOpen: MutableState<Boolean>,
    pageName: MutableState<String?>
) {
    profile.value = null
    familyOpen.value = false
    // Without verification those four keep their current values.
    if (state.value.requiresVerification) {
        admission.value = false
        babySheet.value = false
        pairPickerOpen.value = false
        pageName.value = null
    }
}
