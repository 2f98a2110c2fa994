/*
 * Uploads one batch for a session or anonymously and returns its outcome.
 */
package com.briteto.babylog.telemetry

public fun interface TelemetryTransport {
    public suspend fun upload(
        session: TelemetrySession?,
        batch: TelemetryBatch,
    ): TelemetryUploadResult
}
