/*
 * Forwards envelopes to another transport after rewriting them through SentryEnvelopePrivacy, but
 * only while the gate holds this transport's generation active. A null rewrite, or a generation
 * that lapses during rewriting, sends nothing.
 */
package com.briteto.babylog.telemetry.sentry

import io.sentry.Hint
import io.sentry.ISerializer
import io.sentry.SentryEnvelope
import io.sentry.transport.ITransport
import io.sentry.transport.RateLimiter
import java.io.IOException

internal class PrivateTransport(
    private val downstream: ITransport,
    private val serializer: ISerializer,
    private val privacy: SentryEnvelopePrivacy,
    private val gate: DiagnosticGenerationGate,
    private val generation: Long,
) : ITransport {
    override fun send(envelope: SentryEnvelope, hint: Hint) {
        gate.withActive(generation) {
            privacy.envelope(envelope, serializer)?.takeIf { gate.isActive(generation) }
                ?.let { downstream.send(it, hint) }
        }
    }

    override fun flush(timeoutMillis: Long) {
        // Flush is skipped once the generation is inactive, while rate limiting and close always
        // go straight downstream.
        if (gate.isActive(generation)) downstream.flush(timeoutMillis)
    }

    override fun getRateLimiter(): RateLimiter? = downstream.rateLimiter

    @Throws(IOException::class)
    override fun close() = downstream.close()

    @Throws(IOException::class)
    override fun close(isRestarting: Boolean) = downstream.close(isRestarting)
}
