/*
 * Sends a telemetry batch by handing the application's cloud transport, cast to HttpTransport, to
 * the telemetry binding and uploading through the transport it returns.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.network.HttpTransport
import com.briteto.babylog.telemetry.TelemetryBatch
import com.briteto.babylog.telemetry.TelemetrySession
import com.briteto.babylog.telemetry.TelemetryTransport
import com.briteto.babylog.telemetry.TelemetryUploadResult

class TelemetryTransportImpl(
    private val application: BabyLogApplication,
) : TelemetryTransport {

    /**
     * The binding's transport is requested again on every call rather than kept in a field; the
     * session, which may be null, is passed through unchanged.
     */
    override suspend fun upload(
        session: TelemetrySession?,
        batch: TelemetryBatch,
    ): TelemetryUploadResult =
        application.telemetryBinding.transport(application.cloudTransport as HttpTransport)
            .upload(session, batch)
}
