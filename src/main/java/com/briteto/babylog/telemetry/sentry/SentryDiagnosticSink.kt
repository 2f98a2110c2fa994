/*
 * Connects the app's diagnostic sink interface to the Sentry Android SDK, starting and stopping
 * the SDK under permits and generations from DiagnosticGenerationGate. prepareScope accepts a
 * scope digest and records it in a ledger file in a private cache directory. configure then needs
 * that prepared scope, a matching permit and a config that can report; it records when consent
 * started and initializes Sentry with narrowly restricted options. Every teardown goes through
 * stopAndPurge, which disables the gate, closes Sentry and deletes the cache directory; the purged
 * flag blocks new preparation while that deletion keeps failing. Captures, spans and frame reports
 * run through the gate keyed to the generation read at call time, and the before-send hooks, disk
 * cache and transport all pass data through one SentryEnvelopePrivacy.
 */
package com.briteto.babylog.telemetry.sentry

import android.content.Context
import com.briteto.babylog.telemetry.DiagnosticError
import com.briteto.babylog.telemetry.DiagnosticOperation
import com.briteto.babylog.telemetry.DiagnosticSink
import com.briteto.babylog.telemetry.DiagnosticSpan
import io.sentry.AsyncHttpTransportFactory
import io.sentry.ITransaction
import io.sentry.ITransportFactory
import io.sentry.KeyValueCollectionBehavior
import io.sentry.NoOpLogger
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryLongDate
import io.sentry.SentryOptions
import io.sentry.SpanStatus
import io.sentry.TransactionOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.cache.AndroidEnvelopeCache
import io.sentry.cache.EnvelopeCache
import io.sentry.protocol.SentryTransaction
import io.sentry.transport.ITransportGate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The cache directory and the SDK init call are passed in as values, and initialize receives the
 * options callback to run inside that init.
 */
class SentryDiagnosticSink internal constructor(
    private val config: SentryDiagnosticConfig,
    private val cacheRoot: File,
    private val initialize: ((SentryOptions) -> Unit) -> Unit,
    private val downstreamFactory: ITransportFactory = AsyncHttpTransportFactory(),
) : DiagnosticSink {
    internal constructor(
        context: Context,
        config: SentryDiagnosticConfig,
    ) : this(context, config, AsyncHttpTransportFactory())

    /**
     * Puts the cache under noBackupFilesDir, which Android keeps out of automatic backups.
     */
    internal constructor(
        context: Context,
        config: SentryDiagnosticConfig,
        downstreamFactory: ITransportFactory,
    ) : this(
        config = config,
        cacheRoot = File(context.noBackupFilesDir, "babylog-sentry-sanitized-v1"),
        initialize = { configure ->
            SentryAndroid.init(context.applicationContext, NoOpLogger.getInstance()) { options ->
                configure(options)
                // Runs after configure(options), so the Android-only settings are applied on top
                // of the shared ones.
                configureAndroid(options, context.applicationContext)
            }
        },
        downstreamFactory = downstreamFactory,
    )
    /**
     * Serializes prepareScope, configure, clear and shutdown so that only one of them changes the
     * SDK lifecycle at a time.
     */
    private val lifecycleLock = Object()
    internal val gate = DiagnosticGenerationGate()
    private var active = false
    private var activeGeneration: Long? = null
    /**
     * Volatile because startTransactionSpan reads this and activeOptions without holding
     * lifecycleLock.
     */
    @Volatile private var activeConsentStartedMillis: Long? = null
    @Volatile private var activeOptions: SentryOptions? = null
    private var preparedScope: String? = null
    /**
     * Starts true because nothing has been written yet. It becomes false when deleteRecursively
     * fails, and prepareScope then refuses to write a new ledger.
     */
    private var purged = true

    override fun activationPermit(): Long = gate.permit()

    override fun revoke(): Long = gate.revoke()

    override fun prepareScope(scopeDigest: String) {
        synchronized(lifecycleLock) {
            gate.withWork { prepareScopeLocked(scopeDigest) }
        }
    }

    private fun prepareScopeLocked(scopeDigest: String) {
        // Only exactly 64 lowercase hex characters are accepted. Any other digest tears down the
        // SDK and wipes the cache instead of being ignored.
        if (!scopeDigest.matches(Regex("[a-f0-9]{64}"))) {
            stopAndPurge()
            return
        }
        // Calling again with the same scope while its generation is still active is a no-op.
        if (active && preparedScope == scopeDigest && activeGeneration?.let(gate::isActive) == true) return
        // A running SDK is stopped before the ledger changes, so it never writes envelopes under a
        // scope that does not match its ledger.
        if (active || Sentry.isEnabled()) stopAndPurge()
        // Ledger recording the privacy, consent and SDK versions the cache was written under.
        val ledger = "privacy=1\nconsent=1\nsdk=8.58.0\nscope=$scopeDigest\n"
        val file = File(cacheRoot, "scope-v1")
        // Counts as a match only if the ledger text is exactly equal and consent-start parses to a
        // positive number. A missing file or a parse error falls to false.
        val ledgerMatches = runCatching {
            file.readText() == ledger && File(cacheRoot, "consent-start").readText().trim().toLong() > 0L
        }.getOrDefault(false)
        // A mismatching ledger next to an existing directory means cached data from another scope
        // or ledger format, which gets deleted.
        val needsPurge = !ledgerMatches && cacheRoot.exists()
        if (needsPurge) stopAndPurge()
        // If the purge failed, preparedScope stays null, so a later configure call stops instead
        // of starting.
        if (!purged) return
        try {
            cacheRoot.mkdirs()
            if (!ledgerMatches) {
                // Writing to a pending file and then moving it atomically means scope-v1 holds
                // either the old ledger or the full new one, never a partial write.
                val pending = File(cacheRoot, "scope-v1.pending")
                pending.writeText(ledger)
                @Suppress("NewApi")
                Files.move(
                    pending.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // Set only after the ledger is on disk. Any I/O failure purges, which clears this
            // again.
            preparedScope = scopeDigest
        } catch (_: Exception) { stopAndPurge() }
    }

    /**
     * Draws a fresh permit, or revokes when disabling, and passes it straight on, so the check in
     * configureLocked fails only if another call changes the permit in between.
     */
    override fun configure(enabled: Boolean) = configure(enabled, if (enabled) activationPermit() else revoke())

    override fun configure(enabled: Boolean, expectedPermit: Long) {
        synchronized(lifecycleLock) {
            gate.withWork { configureLocked(enabled, expectedPermit) }
        }
    }

    private fun configureLocked(enabled: Boolean, expectedPermit: Long) {
        // A permit that has moved on means a newer enable or revoke took over, so this call does
        // nothing.
        if (gate.permit() != expectedPermit) return
        if (!enabled || !config.canReport || preparedScope == null) { stopAndPurge(); return }
        // Already running under a live generation, so there is nothing to do.
        if (active && activeGeneration?.let(gate::isActive) == true) return
        // stopAndPurge clears preparedScope and deletes the ledger, so the scope is saved first
        // and prepared again afterwards, which writes a fresh ledger.
        if (active || Sentry.isEnabled()) {
            val scope = preparedScope
            stopAndPurge()
            if (gate.permit() != expectedPermit || scope == null) return
            prepareScopeLocked(scope)
        }
        // Checked again because re-preparing can fail, and the permit can change while the old SDK
        // closes.
        if (preparedScope == null || !purged || gate.permit() != expectedPermit) return
        // consent-start keeps the time of the first enable until a purge deletes the directory.
        // Example: if the first enable happens at time T, later enables read T back. A value of
        // zero or non-numeric text fails require or toLong, and the sink purges.
        val consentFile = File(cacheRoot, "consent-start")
        val since = runCatching {
            cacheRoot.mkdirs()
            if (consentFile.exists()) consentFile.readText().trim().toLong().also { require(it > 0L) }
            else System.currentTimeMillis().also { consentFile.writeText(it.toString()) }
        }.getOrElse { stopAndPurge(); return }
        // A null from enable means the permit no longer matches, and no state has changed yet.
        val generation = gate.enable(expectedPermit) ?: return
        activeGeneration = generation
        try {
            // configureOptions runs inside the SDK init and stores activeOptions. Afterwards the
            // permit and generation are checked again, and a change tears down the SDK that just
            // started.
            initialize { configureOptions(it, generation, since) }
            if (gate.permit() != expectedPermit || !gate.isActive(generation)) { stopAndPurge(); return }
            // Set only after init succeeds and both checks pass.
            active = true
        } catch (_: Exception) {
            stopAndPurge()
        }
    }

    override fun capture(operation: DiagnosticOperation, error: DiagnosticError, cause: Throwable?) {
        // Errors not flagged reportsIssue are never sent.
        if (!error.reportsIssue) return
        val triggeringGeneration = gate.current()
        gate.withActive(triggeringGeneration) {
            // With no cause, a DiagnosticFailure is reported, so the event still carries an
            // exception. Only wire codes are attached as tags.
            val event = SentryEvent(cause ?: DiagnosticFailure()).apply { level = SentryLevel.ERROR }
            event.setTag("operation", operation.wire)
            event.setTag("error_code", error.wire)
            Sentry.captureEvent(event)
        }
    }

    /**
     * Ordinary spans start at the current time, with no check against when consent started.
     */
    override fun startSpan(operation: DiagnosticOperation): DiagnosticSpan =
        startTransactionSpan(operation, elapsedAtStartMillis = 0L, requireConsentAtStart = false)

    override fun startStartup(elapsedSinceProcessStartMs: Long): DiagnosticSpan {
        // Startup times outside 0 to 600000 ms (ten minutes) give a span that records nothing.
        if (elapsedSinceProcessStartMs !in 0L..MAX_STARTUP_MS) return StartupNoOpSpan
        return startTransactionSpan(
            operation = DiagnosticOperation.APP_START,
            elapsedAtStartMillis = elapsedSinceProcessStartMs,
            requireConsentAtStart = true,
        )
    }

    private fun startTransactionSpan(
        operation: DiagnosticOperation,
        elapsedAtStartMillis: Long,
        requireConsentAtStart: Boolean,
    ): DiagnosticSpan {
        val capturedGeneration = gate.current()
        // Any null from this block, whether inactive, missing options or a rejected timestamp,
        // yields UnstartedNoOpSpan.
        val started = gate.tryWithActive(capturedGeneration) {
            if (!active) return@tryWithActive null
            val options = activeOptions ?: return@tryWithActive null
            val consentStartedMillis = activeConsentStartedMillis ?: return@tryWithActive null
            // The start is backdated from the SDK clock's current time. Example: an elapsed time
            // of 1500 ms gives 1_500_000_000 ns to subtract. An overflow in subtractExact returns
            // null, and a negative result is rejected below.
            val endedEpochNanos = options.dateProvider.now().nanoTimestamp()
            val durationNanos = TimeUnit.MILLISECONDS.toNanos(elapsedAtStartMillis)
            val startedEpochNanos = runCatching {
                Math.subtractExact(endedEpochNanos, durationNanos)
            }.getOrNull() ?: return@tryWithActive null
            if (startedEpochNanos < 0L) return@tryWithActive null
            // A startup transaction whose backdated start falls before the consent time (compared
            // in ms) is dropped. Example: consent at 1000 ms and a start at 999 ms gives no span.
            if (requireConsentAtStart && startedEpochNanos / 1_000_000L < consentStartedMillis) {
                return@tryWithActive null
            }
            // The monotonic reading is taken together with the epoch time, so at finish the
            // monotonic duration can be added to the epoch anchor.
            val monotonicStartedNanos = System.nanoTime()
            val transactionOptions = TransactionOptions().apply {
                setStartTimestamp(SentryLongDate(startedEpochNanos))
            }
            // Name and operation are both the wire value, because the traces sampler matches on
            // the name.
            val transaction = Sentry.startTransaction(
                operation.wire,
                operation.wire,
                transactionOptions,
            )
            transaction.setTag("operation", operation.wire)
            StartedSpan(transaction, endedEpochNanos, monotonicStartedNanos)
        } ?: return UnstartedNoOpSpan
        // Shared with TransactionSpan so that only one finish call takes effect.
        val finished = AtomicBoolean(false)
        return TransactionSpan(finished, this, capturedGeneration, started)
    }

    override fun frames(operation: DiagnosticOperation, totalFrames: Int, slowFrames: Int, frozenFrames: Int) {
        // Needs 1 to 100000 total frames, slow frames no more than total, and frozen frames no
        // more than slow. Example: 120/10/2 passes, while 120/10/11 is ignored.
        if (totalFrames !in 1..MAX_FRAMES || slowFrames !in 0..totalFrames || frozenFrames !in 0..slowFrames) return
        val triggeringGeneration = gate.current()
        gate.withActive(triggeringGeneration) {
            // Starts and finishes at once, so this transaction only carries the measurements. It
            // is still subject to the traces sampler.
            val transaction = Sentry.startTransaction(operation.wire, operation.wire)
            transaction.setTag("operation", operation.wire)
            transaction.setTag("measurement_source", "window_frame_metrics")
            transaction.setMeasurement("frames.total", totalFrames)
            transaction.setMeasurement("frames.slow", slowFrames)
            transaction.setMeasurement("frames.frozen", frozenFrames)
            transaction.finish(SpanStatus.OK)
        }
    }

    /**
     * clear and shutdown do the same thing: a full stop and purge under the lock.
     */
    override fun clear() {
        synchronized(lifecycleLock) { gate.withWork { stopAndPurge() } }
    }

    override fun shutdown() {
        synchronized(lifecycleLock) { gate.withWork { stopAndPurge() } }
    }

    /**
     * The gate is disabled first so this generation's hooks, cache and transport stop passing
     * data. The flush timeout is set to zero before close so close does not wait to send queued
     * data.
     */
    private fun stopAndPurge() {
        gate.disable()
        (activeOptions?.connectionStatusProvider as? SentryConnectionStatusProvider)?.close()
        activeOptions?.flushTimeoutMillis = 0L
        if (active || Sentry.isEnabled()) Sentry.close()
        active = false
        activeGeneration = null
        activeOptions = null
        activeConsentStartedMillis = null
        preparedScope = null
        // True when the directory is absent or fully deleted. A partial failure leaves it false
        // and blocks prepareScope.
        purged = !cacheRoot.exists() || cacheRoot.deleteRecursively()
    }

    private fun configureOptions(options: SentryOptions, generation: Long, consentStartedMillis: Long) {
        // Built once per generation and shared by the before-send hooks, the disk cache and the
        // transport.
        val privacy = SentryEnvelopePrivacy(config, consentStartedMillis)
        activeOptions = options
        activeConsentStartedMillis = consentStartedMillis
        options.dsn = config.dsn
        options.release = config.safeRelease
        options.dist = config.safeDist
        options.environment = config.environment
        options.isDebug = false
        options.setLogger(NoOpLogger.getInstance())
        options.setFatalLogger(NoOpLogger.getInstance())
        options.isEnableExternalConfiguration = false
        options.isSendDefaultPii = false
        options.dataCollection.apply {
            setUserInfo(false)
            setHttpBodies(emptySet())
            setCookies(KeyValueCollectionBehavior.off())
            setUrlQueryParams(KeyValueCollectionBehavior.off())
            setDatabaseQueryData(false)
            setFilePaths(false)
            httpHeaders.apply {
                setRequest(KeyValueCollectionBehavior.off())
                setResponse(KeyValueCollectionBehavior.off())
            }
            graphql.apply {
                setDocument(false)
                setVariables(false)
            }
        }
        options.isAttachServerName = false
        options.serverName = null
        options.isEnableScopePersistence = false
        options.isSendModules = false
        options.isSendClientReports = false
        options.logs.isEnabled = false
        options.metrics.isEnabled = false
        options.isEnableSpotlight = false
        options.isPrintUncaughtStackTrace = false
        options.isEnableUserInteractionBreadcrumbs = false
        options.isEnableUserInteractionTracing = false
        options.isEnableDatabaseTransactionTracing = false
        options.isEnableCacheTracing = false
        options.isEnableQueueTracing = false
        options.maxBreadcrumbs = 0
        options.maxAttachmentSize = 0L
        options.maxSpans = 0
        options.isEnableAutoSessionTracking = true
        options.isEnableUncaughtExceptionHandler = true
        options.isAttachStacktrace = true
        options.isAttachThreads = true
        options.tracesSampleRate = 0.05
        // Returns 0.05 only while this generation is active and the transaction name matches a
        // DiagnosticOperation wire value. Any other name gets 0.0 and is never sampled.
        options.setTracesSampler { context ->
            if (gate.isActive(generation) && DiagnosticOperation.entries.any { it.wire == context.transactionContext.name }) {
                0.05
            } else {
                0.0
            }
        }
        options.profilesSampleRate = 0.0
        options.profileSessionSampleRate = 0.0
        options.isEnableLegacyProfiling = false
        options.isStartProfilerOnAppStart = false
        options.isEnableAppStartProfiling = false
        options.setTracePropagationTargets(emptyList())
        options.isPropagateTraceparent = false
        // Caps both the send queue and the disk cache at 30 items.
        options.maxQueueSize = 30
        options.maxCacheItems = 30
        options.shutdownTimeoutMillis = 0L
        options.flushTimeoutMillis = FLUSH_MS
        // The SDK's envelope cache lives inside cacheRoot, so stopAndPurge deletes it along with
        // the ledger.
        options.cacheDirPath = cacheRoot.absolutePath
        // Sending is allowed only while this generation is active, so envelopes from a stopped
        // generation stay unsent.
        options.setTransportGate(
            ITransportGate { gate.isActive(generation) })
        // Every breadcrumb is dropped.
        options.setBeforeBreadcrumb { _, _ -> null }
        // A null from scrub, caused by a privacy rejection or a failed round trip, drops the
        // event.
        options.setBeforeSend { event, _ ->
            gate.withActive(generation) {
                scrub(event, SentryEvent::class.java, options, privacy, transaction = false)
            }
        }
        options.setBeforeSendTransaction { event, _ ->
            gate.withActive(generation) {
                scrub(event, SentryTransaction::class.java, options, privacy, transaction = true)
            }
        }
        // The Android options get the Android envelope cache, and any other options get a plain
        // EnvelopeCache in the same directory.
        val delegateCache = when (options) {
            is SentryAndroidOptions -> AndroidEnvelopeCache(options)
            else -> EnvelopeCache(
                options,
                requireNotNull(options.cacheDirPath),
                options.maxCacheItems,
            )
        }
        // Wraps the delegate cache so envelopes written to disk go through the privacy filter for
        // this generation.
        options.setEnvelopeDiskCache(
            PrivateEnvelopeCache(
                options,
                delegateCache,
                options.serializer,
                privacy,
                gate,
                generation,
            ),
        )
        // Each transport the SDK creates wraps the downstream one, applying the privacy filter and
        // the generation check before sending.
        options.setTransportFactory(ITransportFactory { sdkOptions, request ->
            PrivateTransport(
                downstreamFactory.create(sdkOptions, request),
                sdkOptions.serializer,
                privacy,
                gate,
                generation,
            )
        })
    }

    /**
     * Serializes the event to JSON, passes it through the privacy filter and deserializes the
     * result. Any exception, including a payload that is not a JSON object, turns into null.
     */
    private fun <T : Any> scrub(
        event: T,
        type: Class<T>,
        options: SentryOptions,
        privacy: SentryEnvelopePrivacy,
        transaction: Boolean,
    ): T? = runCatching {
        val body = StringWriter()
        options.serializer.serialize(event, body)
        val json = Json.parseToJsonElement(body.toString()) as JsonObject
        val scrubbed = privacy.event(json, transaction)
        scrubbed?.let { options.serializer.deserialize(StringReader(it.toString()), type) }
    }.getOrNull()

    /**
     * epochNanos is the wall-clock time at the moment monotonicNanos was read, not the backdated
     * start.
     */
    internal data class StartedSpan(
        val transaction: ITransaction,
        val epochNanos: Long,
        val monotonicNanos: Long,
    )

    companion object {
        const val MAX_STARTUP_MS: Long = 600_000L
        private const val MAX_FRAMES = 100_000
        // Flush timeout of 4 seconds while running; stopAndPurge sets it to zero.
        private const val FLUSH_MS = 4_000L

        // ANR detection stays on, while thread dumps, screenshots, view hierarchy, breadcrumbs,
        // NDK and automatic tracing are all off. The connection status provider set here is closed
        // in stopAndPurge.
        private fun configureAndroid(options: SentryAndroidOptions, context: Context) {
            options.setConnectionStatusProvider(SentryConnectionStatusProvider(context))
            options.isAnrEnabled = true
            options.isAnrReportInDebug = false
            options.isReportHistoricalAnrs = false
            options.isEnableNdk = false
            options.isEnableScopeSync = false
            options.isTombstoneEnabled = false
            options.isMemoryLimiterEnabled = false
            options.isAttachAnrThreadDump = false
            options.isAttachRawTombstone = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            options.isEnableActivityLifecycleBreadcrumbs = false
            options.isEnableAppLifecycleBreadcrumbs = false
            options.isEnableSystemEventBreadcrumbs = false
            options.isEnableAppComponentBreadcrumbs = false
            options.isEnableNetworkEventBreadcrumbs = false
            options.isEnableSystemEventBreadcrumbsExtras = false
            options.isEnableAutoActivityLifecycleTracing = false
            options.isEnableUserInteractionTracing = false
            options.isEnableTimeToFullDisplayTracing = false
            options.isEnableFramesTracking = false
            options.isEnableStandaloneAppStartTracing = false
            options.isEnableAutoTraceIdGeneration = false
            options.isCollectAdditionalContext = false
            options.isCollectExternalStorageContext = false
            options.isEnableRootCheck = false
            options.anrProfilingSampleRate = 0.0
            options.feedbackOptions.isUseShakeGesture = false
            options.feedbackOptions.isEnableAttachScreenshot = false
        }
    }
}
