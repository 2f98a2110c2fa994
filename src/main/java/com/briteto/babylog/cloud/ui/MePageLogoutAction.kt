/*
 * Plain callback that forwards to the view model's logout request.
 */
package com.briteto.babylog.cloud.ui

internal class MePageLogoutAction(
    private val model: CloudViewModel,
) : () -> Unit {
    override fun invoke() {
        model.requestLogout()
    }
}
