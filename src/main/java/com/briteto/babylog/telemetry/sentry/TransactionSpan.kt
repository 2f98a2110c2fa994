/*
 * Finishes a started Sentry transaction at most once, inside the gate for its generation. The end
 * time is the epoch anchor from the start plus the monotonic time elapsed since then, and the
 * result sets both a tag and the span status.
 */
package com.briteto.babylog.telemetry.sentry

import com.briteto.babylog.telemetry.DiagnosticResult
import com.briteto.babylog.telemetry.DiagnosticSpan
import io.sentry.SentryLongDate
import io.sentry.SpanStatus
import java.util.concurrent.atomic.AtomicBoolean

internal class TransactionSpan(
    private val finished: AtomicBoolean,
    private val sink: SentryDiagnosticSink,
    private val generation: Long,
    private val started: SentryDiagnosticSink.StartedSpan,
) : DiagnosticSpan {
    override fun finish(result: DiagnosticResult) {
        val endedMonotonicNanos = System.nanoTime()
        finishAt(result, endedMonotonicNanos)
    }

    override fun finishAt(result: DiagnosticResult, endedMonotonicNanos: Long) {
        // Only the first call gets past this point; repeated or concurrent calls return.
        if (!finished.compareAndSet(false, true)) return
        sink.gate.withActive(generation) {
            val durationNanos = endedMonotonicNanos - started.monotonicNanos
            // Drops a negative duration, or an end reading later than the current nanoTime.
            // Example: a start at 5000 and an end at 3000 give -2000, and nothing is finished.
            if (durationNanos < 0L || endedMonotonicNanos - System.nanoTime() > 0L) return@withActive
            val endTimestamp = runCatching {
                // An overflow in addExact drops the finish.
                SentryLongDate(Math.addExact(started.epochNanos, durationNanos))
            }.getOrNull() ?: return@withActive
            started.transaction.setTag("result", result.wire)
            started.transaction.finish(
                when (result) {
            DiagnosticResult.SUCCESS -> SpanStatus.OK
            DiagnosticResult.FAILURE -> SpanStatus.INTERNAL_ERROR
            DiagnosticResult.CANCELLED -> SpanStatus.CANCELLED
        },
                endTimestamp,
            )
        }
    }
}
