@file:JvmName("TelemetryFrameMonitorKt")

package com.briteto.babylog.telemetry.integration

// Nanoseconds per frame; out-of-range or non-finite rates fall back to 60 Hz.
internal fun frameBudget(refreshRate: Float): Long =
    (1e9 / (refreshRate.takeIf { it.isFinite() && it in 24f..480f } ?: 60f)).toLong()
