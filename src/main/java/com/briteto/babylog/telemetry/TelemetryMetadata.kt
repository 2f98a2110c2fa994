/*
 * Bundles build and environment details for telemetry, validating its string fields on
 * construction and deriving canReport from the reporting and debug flags.
 */
package com.briteto.babylog.telemetry

data class TelemetryMetadata(
    val environment: TelemetryEnvironment,
    val appVersion: String,
    val build: String,
    val osMajor: String,
    val deviceFamily: TelemetryDeviceFamily = TelemetryDeviceFamily.PHONE,
    val reportingAllowed: Boolean = false,
    val debugBuild: Boolean = true,
) {
    init {
        require(appVersion.length <= 64 && versionPattern.matches(appVersion))
        // Build must be 1 to 12 digits, for example "1042"; otherwise construction throws
        // IllegalArgumentException.
        require(build.matches(Regex("[0-9]{1,12}")))
        require(osMajor.matches(Regex("[0-9]{1,3}")))
    }

    // Debug builds never report into the production environment.
    val canReport: Boolean get() = reportingAllowed && !(debugBuild && environment == TelemetryEnvironment.PRODUCTION)
}
