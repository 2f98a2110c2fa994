package com.briteto.babylog.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Thin wrapper over the view's platform haptic feedback. This intentionally stores
 * no gesture state.
 */
class Haptics(private val view: View) {
    /**
     * CONFIRM and REJECT need API 30, so older devices get the nearest older constant.
     */
    fun confirm() = perform(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.VIRTUAL_KEY
    )

    fun reject() = perform(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
        else HapticFeedbackConstants.LONG_PRESS
    )

    fun tick() = perform(HapticFeedbackConstants.CLOCK_TICK)

    fun light() = perform(HapticFeedbackConstants.KEYBOARD_TAP)

    fun selection() = perform(HapticFeedbackConstants.CLOCK_TICK)

    operator fun invoke(kind: HapticKind) = when (kind) {
        HapticKind.Success -> confirm()
    }

    private fun perform(constant: Int) {
        // The Boolean result is ignored.
        view.performHapticFeedback(constant)
    }
}

/** The outcome a haptic tells of, for callers that name it rather than a constant. */
enum class HapticKind { Success }
