/*
 * Upload outcomes: RETRY backs off, UNAUTHORIZED empties the queue, and the others drop the batch.
 */
package com.briteto.babylog.telemetry

public enum class TelemetryUploadResult {
    SUCCESS,
    RETRY,
    REJECTED,
    UNAUTHORIZED,
}
