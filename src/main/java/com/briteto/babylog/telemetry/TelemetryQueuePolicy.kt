/*
 * Limits for the telemetry queue, batching and retry backoff. Building a policy throws
 * IllegalArgumentException when any value is outside its range, for example batches above 20,
 * events above 200 or an age above seven days.
 */
package com.briteto.babylog.telemetry

public data class TelemetryQueuePolicy(
    val maxEvents: Int = 100,
    val maxBytes: Int = 64 * 1024,
    val maxAgeMillis: Long = 72L * 60L * 60L * 1000L,
    val maxAttempts: Int = 8,
    val batchSize: Int = 20,
    val batchDelayMillis: Long = 1_000L,
    val initialBackoffMillis: Long = 30_000L,
    val maxBackoffMillis: Long = 6L * 60L * 60L * 1_000L,
) {
    init {
        require(maxEvents in 1..200)
        require(maxBytes in 1024..128 * 1024)
        require(maxAgeMillis in 1L..7L * 24L * 60L * 60L * 1000L)
        require(maxAttempts in 1..16)
        require(batchSize in 1..20)
        require(batchDelayMillis in 0L..60_000L)
        require(initialBackoffMillis > 0L)
        // The backoff ceiling may not be below the starting delay.
        require(maxBackoffMillis >= initialBackoffMillis)
        require(maxBackoffMillis <= 24L * 60L * 60L * 1_000L)
    }
}
