/*
 * Holds the cloud screen's transient status as one immutable value; every field defaults to null
 * or false, so CloudWorkUiState() is the idle state and changes can go through copy.
 */
package com.briteto.babylog.cloud.ui

internal data class CloudWorkUiState(
    val error: String? = null,
    val notice: String? = null,
    val logoutPendingCount: Int? = null,
    val lastDeletedId: String? = null,
    val noticeRequiresPending: Boolean = false,
    val logoutHasNursingTimer: Boolean = false,
    val undoDismissed: Boolean = false,
    val busy: Boolean = false,
    val shareBusyBabyId: String? = null,
    val authError: String? = null,
    val appCheckMessage: String? = null,
    val appCheckNeedsDebugToken: Boolean = false,
)
