/*
 * Wraps an EnvelopeCache so that envelopes go through SentryEnvelopePrivacy before they reach the
 * downstream cache, and only while the generation given at construction is still active in the
 * gate. Each rewritten envelope is remembered against its original, so discarding the original
 * removes the rewritten copy downstream.
 */
package com.briteto.babylog.telemetry.sentry

import io.sentry.Hint
import io.sentry.ISerializer
import io.sentry.SentryEnvelope
import io.sentry.SentryOptions
import io.sentry.cache.EnvelopeCache
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

internal class PrivateEnvelopeCache(
    options: SentryOptions,
    private val downstream: EnvelopeCache,
    private val wireSerializer: ISerializer,
    private val privacy: SentryEnvelopePrivacy,
    private val gate: DiagnosticGenerationGate,
    private val generation: Long,
) : EnvelopeCache(
    options,
    requireNotNull(options.cacheDirPath),
    options.maxCacheItems,
) {
    /**
     * Weak keys drop an entry once its original envelope is no longer referenced elsewhere.
     */
    private val stored = Collections.synchronizedMap(WeakHashMap<SentryEnvelope, SentryEnvelope>())

    override fun store(envelope: SentryEnvelope, hint: Hint) {
        storeEnvelope(envelope, hint)
    }

    override fun storeEnvelope(envelope: SentryEnvelope, hint: Hint): Boolean = gate.withActive(generation) {
        privacy.envelope(envelope, wireSerializer)?.let {
            // Checked again after rewriting. A null rewrite or an inactive gate stores nothing and
            // returns false.
            if (!gate.isActive(generation)) return@withActive false
            stored[envelope] = it
            downstream.storeEnvelope(it, hint)
        } ?: false
    } ?: false

    override fun discard(envelope: SentryEnvelope) {
        downstream.discard(stored.remove(envelope) ?: envelope)
    }

    override fun waitPreviousSessionFlush(): Boolean = downstream.waitPreviousSessionFlush()
    override fun flushPreviousSession() = downstream.flushPreviousSession()

    override fun movePreviousSession(currentSessionFile: File, previousSessionFile: File) {
        gate.withActive(generation) {
            downstream.movePreviousSession(currentSessionFile, previousSessionFile)
        }
    }

    /**
     * Copies the downstream contents into a snapshot under the lock, and an inactive generation
     * yields an empty iterator.
     */
    override fun iterator(): MutableIterator<SentryEnvelope> =
        (gate.withActive(generation) { downstream.toList() } ?: emptyList()).toMutableList().iterator()
}
