/*
 * Declares telemetry input methods; BUTTON, sent as "button", is the only one.
 */
package com.briteto.babylog.telemetry

enum class TelemetryInputMethod(val wire: String) {
    BUTTON("button"),
}
