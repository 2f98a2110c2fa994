/*
 * Decides when the home screen should refresh, tracking one session token and whether the screen
 * was last visible. A refresh fires only when the screen turns visible again under a token it has
 * already seen.
 */
package com.briteto.babylog.cloud.ui

class TogetherHomeVisibilityTracker {
    private var observedSessionToken: String? = null
    private var wasVisible = false

    fun shouldRefresh(sessionToken: String?, visible: Boolean): Boolean {
        if (sessionToken == null) {
            observedSessionToken = null
            wasVisible = false
            return false
        }
        if (sessionToken != observedSessionToken) {
            observedSessionToken = sessionToken
            wasVisible = visible
            return false
        }

        // Only a hidden-to-visible change under the same token returns true; a new token just
        // records its state.
        val refresh = visible && !wasVisible
        wasVisible = visible
        return refresh
    }
}
