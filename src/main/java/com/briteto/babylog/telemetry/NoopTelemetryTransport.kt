/*
 * A transport that uploads nothing and reports every batch as rejected.
 */
package com.briteto.babylog.telemetry

object NoopTelemetryTransport : TelemetryTransport {
    override suspend fun upload(session: TelemetrySession?, batch: TelemetryBatch): TelemetryUploadResult =
        TelemetryUploadResult.REJECTED
}
