/*
 * Adapts the consent store into a String-to-Boolean function that reports whether cloud use was
 * accepted for an account id.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.privacy.PrivacyConsentStore

private class TogetherCloudAccountAccepted(
    private val store: PrivacyConsentStore,
) : (String) -> Boolean {
    override fun invoke(accountId: String): Boolean = store.cloudAccountAccepted(accountId)
}
