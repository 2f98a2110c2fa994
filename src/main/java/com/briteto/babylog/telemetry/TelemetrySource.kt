/*
 * Sources, each paired with the lowercase string used for it on the wire.
 */
package com.briteto.babylog.telemetry

public enum class TelemetrySource(public val wire: String) {
    HOME("home"),
    TIMELINE("timeline"),
    OTHER("other"),
}
