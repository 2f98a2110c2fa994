/*
 * Forwards each of the four overridden network callbacks (available, lost, capabilities changed,
 * unavailable) to one changed function without looking at the network or capabilities.
 */
package com.briteto.babylog.telemetry.sentry

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkChangeCallback(
    private val changed: () -> Unit,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = changed()
    override fun onLost(network: Network) = changed()
    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) = changed()
    override fun onUnavailable() = changed()
}
