/*
 * Reports device connectivity to Sentry as CONNECTED, DISCONNECTED or UNKNOWN and pushes status
 * changes to registered observers. A Monitor supplies snapshots and a single change registration,
 * which the first added observer creates and which removing the last observer, or close, drops.
 * All mutable state is guarded by lock, and a generation counter stamps each registration so its
 * callbacks are ignored once it is replaced or dropped. Unregistering and status queries in
 * changed run outside the lock.
 */
package com.briteto.babylog.telemetry.sentry

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.sentry.IConnectionStatusProvider
import io.sentry.IConnectionStatusProvider.ConnectionStatus
import io.sentry.IConnectionStatusProvider.IConnectionStatusObserver
import java.io.Closeable

internal class SentryConnectionStatusProvider(
    private val monitor: Monitor,
) : IConnectionStatusProvider {
    /**
     * Passes the application context so the monitor holds it rather than the context handed in.
     */
    internal constructor(context: Context) :
        this(AndroidMonitor(context.applicationContext))

    /**
     * When active is false there is no default network, and the other flags keep their false
     * defaults.
     */
    internal data class Snapshot(
        val active: Boolean,
        val internet: Boolean = false,
        val validated: Boolean = false,
    )

    internal interface Monitor {
        // A null result means the state could not be read, which getConnectionStatus maps to
        // UNKNOWN.
        fun snapshot(): Snapshot?

        fun register(changed: () -> Unit): Closeable
    }

    private val lock = Any()
    private var closed = false

    // Bumped whenever the registration is replaced or dropped, so callbacks from stale registrations are ignored.
    private var generation = 0L
    private var registration: Closeable? = null
    private val observers = linkedSetOf<IConnectionStatusObserver>()

    override fun getConnectionType(): String? = null

    override fun getConnectionStatus(): ConnectionStatus {
        synchronized(lock) { if (closed) return ConnectionStatus.UNKNOWN }
        return try {
            // A null snapshot or any exception from the monitor gives UNKNOWN.
            val snapshot = monitor.snapshot() ?: return ConnectionStatus.UNKNOWN
            // Example: active with internet but not validated gives UNKNOWN; no active network
            // gives DISCONNECTED; active, internet and validated gives CONNECTED.
            when {
                !snapshot.active || !snapshot.internet -> ConnectionStatus.DISCONNECTED
                snapshot.validated -> ConnectionStatus.CONNECTED
                else -> ConnectionStatus.UNKNOWN
            }
        } catch (_: Exception) {
            ConnectionStatus.UNKNOWN
        }
    }

    override fun addConnectionStatusObserver(
        observer: IConnectionStatusObserver,
    ): Boolean {
        synchronized(lock) {
            if (closed) return false
            observers += observer
            // One registration serves all observers, so later observers only join the set.
            if (registration != null) return true
            // Stamps this registration with a fresh generation that its callbacks pass to changed.
            val observation = generation + 1
            generation = observation
            return try {
                val nextRegistration = monitor.register { changed(observation) }
                // Keeps the registration only if nothing closed or replaced it meanwhile;
                // otherwise it is closed and false is returned.
                if (!closed &&
                    generation == observation &&
                    observers.isNotEmpty()
                ) {
                    registration = nextRegistration
                    true
                } else {
                    try { nextRegistration.close() } catch (_: Throwable) {}
                    false
                }
            } catch (_: Exception) {
                // Register threw, for example a SecurityException without permission; the bump
                // voids any callback it may have set up, while the observer stays in the set.
                generation += 1
                false
            }
        }
    }

    override fun removeConnectionStatusObserver(
        observer: IConnectionStatusObserver,
    ) {
        val old: Closeable?
        synchronized(lock) {
            observers -= observer
            // Other observers remain, so the shared registration is kept.
            if (observers.isNotEmpty()) return
            generation += 1
            old = registration
            registration = null
        }
        // Unregisters outside the lock and swallows failures, as the registration is already
        // detached from this object.
        try {
            old?.close()
        } catch (_: Throwable) {
        }
    }

    override fun close() {
        val old: Closeable?
        synchronized(lock) {
            // Later calls do nothing.
            if (closed) return
            closed = true
            generation += 1
            observers.clear()
            old = registration
            registration = null
        }
        try {
            old?.close()
        } catch (_: Throwable) {
        }
    }

    private fun changed(expected: Long) {
        synchronized(lock) {
            // Early exit for stale or closed callbacks before querying the monitor.
            if (closed || generation != expected) return
        }
        // Reads status without the lock so the monitor query does not block other callers; the
        // state is rechecked below because it may have changed.
        val status = connectionStatus
        synchronized(lock) {
            if (closed || generation != expected) return
            // Iterates a copy so observers can be added or removed during notification; each is
            // rechecked for membership and its exceptions swallowed so one observer cannot stop
            // the rest.
            observers.toList().forEach { observer ->
                if (!closed &&
                    generation == expected &&
                    observer in observers
                ) {
                    try {
                        observer.onConnectionStatusChanged(status)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    private class AndroidMonitor(private val context: Context) : Monitor {
        /**
         * Fetched on every access; requireNotNull throws if the service is absent, which callers
         * turn into UNKNOWN or false.
         */
        private val manager: ConnectivityManager
            get() = requireNotNull(
                context.getSystemService(ConnectivityManager::class.java),
            )

        override fun snapshot(): Snapshot? {
            if (context.checkSelfPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE,
                ) != PackageManager.PERMISSION_GRANTED
            ) return null
            val value = manager
            val network = value.activeNetwork ?: return Snapshot(active = false)
            // Missing capabilities give a null snapshot and therefore UNKNOWN.
            val capabilities = value.getNetworkCapabilities(network)
                ?: return null
            return Snapshot(
                active = true,
                internet = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET,
                ),
                validated = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                ),
            )
        }

        override fun register(changed: () -> Unit): Closeable {
            // Without the permission this throws, so addConnectionStatusObserver returns false.
            if (context.checkSelfPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE,
                ) != PackageManager.PERMISSION_GRANTED
            ) throw SecurityException("network_permission_unavailable")
            val value = manager
            val callback = NetworkChangeCallback(changed)
            value.registerDefaultNetworkCallback(callback)
            // Unregisters the same callback instance on the same manager it was registered with.
            return Closeable { value.unregisterNetworkCallback(callback) }
        }
    }
}
