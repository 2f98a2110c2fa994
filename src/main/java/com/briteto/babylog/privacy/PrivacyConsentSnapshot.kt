/*
 * Records whether local-record and cloud-sync consent match the current notice.
 */
package com.briteto.babylog.privacy

data class PrivacyConsentSnapshot(
    val localAccepted: Boolean = false,
    val cloudAccepted: Boolean = false,
)
