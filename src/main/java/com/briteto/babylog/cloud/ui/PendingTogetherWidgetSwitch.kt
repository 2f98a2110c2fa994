/*
 * Carries a pending widget switch to another baby, tied to a user and an expected session token;
 * toString prints only requestId and action.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.widget.WidgetTapAction

data class PendingTogetherWidgetSwitch(
    val requestId: Long,
    val userId: String,
    val expectedSessionToken: String,
    val targetBabyId: String,
    val targetBabyName: String,
    val action: WidgetTapAction,
) {
    override fun toString(): String = "PendingTogetherWidgetSwitch(requestId=$requestId, action=$action, target=redacted)"
}
