/*
 * One worker coroutine drains an unbounded command channel and does all queue and storage work,
 * while the public methods check eligibility under lock on the caller's thread and post commands.
 * Each command carries, or is checked against, a Fence snapshot. Consent changes, context changes,
 * shutdown and failures replace the fence, so work stamped with an older one is dropped. Events
 * pass the privacy filter, are tagged with a SHA-256 scope digest, pruned and persisted, then
 * uploaded in batches by separate jobs that report back through Uploaded. Diagnostics reach the
 * sink best-effort under rate limits.
 */
package com.briteto.babylog.telemetry

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The worker is launched in scope during construction, so commands are handled from the moment the
 * instance exists.
 */
class TelemetryRuntime(
  private val storage: TelemetryStorage,
  private val metadata: TelemetryMetadata,
  private val transport: TelemetryTransport = NoopTelemetryTransport,
  private val diagnostics: DiagnosticSink = NoopDiagnosticSink,
  private val scope: CoroutineScope,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val policy: TelemetryQueuePolicy = TelemetryQueuePolicy(),
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
  // Fences are compared with data-class equality, so a fence stays current only while epoch,
  // session, allowed, known and permit all match. With the defaults nothing is collected until
  // updateContext marks the context known.
  private data class Fence(
    val epoch: Long = 0,
    val session: TelemetrySession? = null,
    val allowed: Boolean = false,
    val known: Boolean = false,
    val diagnosticPermit: Long = 0,
  )

  // The worker handles commands one at a time in send order. Commands that hold a
  // CompletableDeferred let a suspended caller wait for the result.
  private sealed interface Command {
    data class Initialize(val done: CompletableDeferred<Unit>) : Command
    data class Consent(
      val metrics: Boolean,
      val diagnostic: Boolean,
      val revision: Long,
      val done: CompletableDeferred<Unit>,
    ) : Command
    data class Context(val epoch: Long) : Command
    data class Event(
      val event: TelemetryEvent,
      val properties: TelemetryProperties,
      val fence: Fence,
      val time: Long,
    ) : Command
    data object Flush : Command
    data class Uploaded(
      val attempt: UploadAttempt,
      val result: TelemetryUploadResult,
    ) : Command
    data class Barrier(val done: CompletableDeferred<Unit>) : Command
    data class Shutdown(val done: CompletableDeferred<Unit>) : Command
    sealed interface Diagnostic : Command {
      val fence: Fence
    }
    data class Capture(
      val operation: DiagnosticOperation,
      val error: DiagnosticError,
      val cause: Throwable?,
      override val fence: Fence,
    ) : Diagnostic
    data class Frames(
      val operation: DiagnosticOperation,
      val total: Int,
      val slow: Int,
      val frozen: Int,
      override val fence: Fence,
    ) : Diagnostic
    data class Finish(
      val span: DiagnosticSpan,
      val result: DiagnosticResult,
      val endedNanos: Long,
      override val fence: Fence,
    ) : Diagnostic
  }

  // Compared by identity: each upload attempt is a distinct token.
  private class UploadAttempt(val fence: Fence, val ids: Set<String>)

  // Queue and consent state as last loaded or changed; only the worker reads and replaces it.
  private var stored = emptyState()
  // The last value written to storage. persist skips writes that equal it, and null forces the
  // next write.
  private var persisted: StoredTelemetry? = null
  // The starting permit comes from the sink, or 0 if activationPermit throws.
  private var fence = Fence(diagnosticPermit = runCatching { diagnostics.activationPermit() }.getOrDefault(0))
  private var initialized = false
  private var closed = false
  // Counts the consent calls that passed their checks. A Consent command whose revision is no
  // longer the latest completes without saving, and any nonzero value blocks a later initial
  // choice.
  private var consentRevision = 0L
  // Set on caller threads when consent is lowered or the context scope changes. The worker then
  // rotates the install id and empties the queue in resetInstallIfNeeded.
  private var installResetRequired = false
  private var uploadAttempt: UploadAttempt? = null
  // Volatile because caller threads cancel it under lock while the worker assigns it.
  @Volatile private var uploadJob: Job? = null
  private var wakeJob: Job? = null
  private val lock = Any()
  // Set by revokeDiagnosticsLocked. The worker disables and clears the sink before its next
  // command.
  private var diagnosticCleanupRequired = false
  // Rate-limit state for capture: at most 10 captures per 60-second window, and each operation and
  // error pair at most once per 60 seconds.
  private var diagnosticWindowStart = 0L
  private var diagnosticWindowCount = 0
  private val recentDiagnostics = LinkedHashMap<Pair<DiagnosticOperation, DiagnosticError>, Long>()
  // Strict decoding makes load treat unknown keys as corruption. encodeDefaults keeps every field
  // in the stored bytes and in prune's size count.
  private val json = Json {
    ignoreUnknownKeys = false
    isLenient = false
    encodeDefaults = true
  }
  // Lowered flags appear here at once, but raised flags appear only after the worker has persisted
  // them.
  private val mutableConsent = MutableStateFlow(TelemetryConsent())
  val consent: StateFlow<TelemetryConsent> = mutableConsent.asStateFlow()
  private val mutableInitialChoiceAvailable = MutableStateFlow(false)
  val initialChoiceAvailable: StateFlow<Boolean> = mutableInitialChoiceAvailable.asStateFlow()

  // Unlimited capacity means trySend fails only after close. The pending counters cap waiting
  // events at 256 and waiting diagnostics at 64.
  private val commands = Channel<Command>(Channel.UNLIMITED)
  private val pendingEvents = AtomicInteger(0)
  private val pendingDiagnostics = AtomicInteger(0)
  // Due time of the current wakeJob in clock milliseconds, or Long.MAX_VALUE when none is pending.
  private var wakeAt = Long.MAX_VALUE
  // Counters drop as each command is dequeued, before it is handled. Any non-cancellation
  // exception fails closed and releases waiting callers; Consent is completed with an
  // IllegalStateException, so setConsent throws.
  private val worker = scope.launch(ioDispatcher) {
    for (command in commands) {
      if (command is Command.Event) pendingEvents.decrementAndGet()
      if (command is Command.Diagnostic) pendingDiagnostics.decrementAndGet()
      try {
        // Runs first so a revocation reaches the sink before any queued diagnostic is handled.
        cleanupDiagnostics()
        process(command)
      } catch (exception: CancellationException) {
        throw exception
      } catch (_: Exception) {
        failClosed()
        when (command) {
          is Command.Initialize -> command.done.complete(Unit)
          is Command.Consent -> command.done.completeExceptionally(
            IllegalStateException("telemetry_storage_unavailable"),
          )
          is Command.Barrier -> command.done.complete(Unit)
          is Command.Shutdown -> command.done.complete(Unit)
          else -> Unit
        }
      }
    }
  }

  // Suspends until the worker has loaded and validated storage. Later calls change nothing.
  suspend fun initialize() {
    CompletableDeferred<Unit>().also { commands.send(Command.Initialize(it)) }.await()
  }

  suspend fun setConsent(metricsEnabled: Boolean, diagnosticsEnabled: Boolean) {
    saveConsent(metricsEnabled, diagnosticsEnabled, false)
  }

  suspend fun setInitialConsent(metricsEnabled: Boolean, diagnosticsEnabled: Boolean) {
    saveConsent(metricsEnabled, diagnosticsEnabled, true)
  }

  // Works in two phases. Under lock it bumps the revision and epoch, cancels the running upload
  // and publishes only reductions: each flag becomes previous AND requested, so metrics turned on
  // from off stay off until the worker persists the Consent command. The initial-only variant
  // returns silently before initialization, after review, or once any consent call has been
  // accepted.
  private suspend fun saveConsent(metricsEnabled: Boolean, diagnosticsEnabled: Boolean, initialOnly: Boolean) {
    val revision = synchronized(lock) {
      check(!closed)
      if (initialOnly && (!initialized || mutableConsent.value.reviewed || consentRevision != 0L)) return
      consentRevision += 1
      mutableInitialChoiceAvailable.value = false
      fence = fence.copy(epoch = fence.epoch + 1)
      val previous = mutableConsent.value
      mutableConsent.value = previous.copy(
        metricsEnabled = previous.metricsEnabled && metricsEnabled,
        diagnosticsEnabled = previous.diagnosticsEnabled && diagnosticsEnabled,
      )
      uploadJob?.cancel()
      // Lowering either flag schedules an install id rotation and a queue wipe.
      if ((previous.metricsEnabled && !metricsEnabled) || (previous.diagnosticsEnabled && !diagnosticsEnabled)) {
        installResetRequired = true
      }
      // Diagnostics are revoked when they are turned off, and also when metrics go from on to off.
      if (!diagnosticsEnabled || (previous.metricsEnabled && !metricsEnabled)) {
        revokeDiagnosticsLocked()
      }
      consentRevision
    }
    CompletableDeferred<Unit>().also {
      commands.send(Command.Consent(metricsEnabled, diagnosticsEnabled, revision, it))
    }.await()
  }

  // Ignores calls that change neither session nor permission. Example: a first call (A, true) is
  // scoped and firstAllowed, so nothing is reset or revoked. A later (B, true) is not scoped, so
  // the id rotates and diagnostics are revoked. (A, false) after (A, true) also rotates. (A, true)
  // after (A, false) keeps the id but still revokes.
  fun updateContext(session: TelemetrySession?, collectionAllowed: Boolean) {
    synchronized(lock) {
      if (closed || (
          fence.known &&
            fence.session == session &&
            fence.allowed == collectionAllowed
        )
      ) return
      val scoped = collectionAllowed && (!fence.known || fence.session == session)
      val firstAllowed = !fence.known && collectionAllowed
      fence = Fence(fence.epoch + 1, session, collectionAllowed, true, fence.diagnosticPermit)
      uploadJob?.cancel()
      // The new scope starts with no capture de-duplication and a zero window count.
      recentDiagnostics.clear()
      diagnosticWindowCount = 0
      if (!scoped) installResetRequired = true
      if (!firstAllowed) revokeDiagnosticsLocked()
      // The worker skips this Context if a newer change has moved the epoch on.
      commands.trySend(Command.Context(fence.epoch))
    }
  }

  // Accepts the event under whatever session the fence holds, including none.
  fun track(event: TelemetryEvent, properties: TelemetryProperties = TelemetryProperties()) {
    enqueue(null, false, event, properties)
  }

  // The event is dropped unless the current fence session equals expected.
  fun trackForSession(
    expected: TelemetrySession,
    event: TelemetryEvent,
    properties: TelemetryProperties = TelemetryProperties(),
  ) {
    enqueue(expected, true, event, properties)
  }

  // Takes the fence snapshot that the worker later compares against, so a context or consent
  // change in between makes the worker drop the event. At most 256 events may wait in the channel,
  // and extra events are discarded.
  private fun enqueue(
    expected: TelemetrySession?,
    authenticated: Boolean,
    event: TelemetryEvent,
    properties: TelemetryProperties,
  ) {
    val eligible = synchronized(lock) {
      if (!initialized || closed || !canMetrics(fence) ||
        (authenticated && fence.session != expected)
      ) null else fence
    } ?: return
    if (pendingEvents.incrementAndGet() > 256) {
      pendingEvents.decrementAndGet()
      return
    }
    // The enqueue time, not the processing time, becomes the event's occurredAt.
    if (commands.trySend(Command.Event(event, properties, eligible, clock())).isFailure) {
      pendingEvents.decrementAndGet()
    }
  }

  // Asks for an immediate upload of due events. Handling this cancels any pending wake timer.
  fun flush() {
    commands.trySend(Command.Flush)
  }

  // Only errors that report an issue are sent. Example with the window starting at 0 ms: a pair at
  // 0 is sent, the same pair at 30_000 is dropped, and another pair then counts second. At 60_000
  // the window restarts and the first pair is allowed again. A clock that moves backwards restarts
  // the window.
  fun capture(
    operation: DiagnosticOperation,
    error: DiagnosticError,
    cause: Throwable? = null,
  ) {
    if (!error.reportsIssue) return
    synchronized(lock) {
      if (!initialized || closed || !canDiagnostics(fence)) return
      val now = clock()
      if (now - diagnosticWindowStart >= 60_000 || now < diagnosticWindowStart) {
        diagnosticWindowStart = now
        diagnosticWindowCount = 0
      }
      val key = operation to error
      if (diagnosticWindowCount >= 10) return
      val previous = recentDiagnostics[key]
      if (previous != null && now - previous in 0..<60_000) return
      // The key and the count are recorded only when the command was actually queued.
      if (enqueueDiagnosticLocked(Command.Capture(operation, error, cause, fence))) {
        recentDiagnostics[key] = now
        diagnosticWindowCount += 1
      }
    }
  }

  // The nested capture re-enters lock, which JVM monitors allow.
  fun captureForSession(
    expected: TelemetrySession?,
    operation: DiagnosticOperation,
    error: DiagnosticError,
    cause: Throwable? = null,
  ) {
    synchronized(lock) {
      if (fence.session == expected) capture(operation, error, cause)
    }
  }

  fun startSpanForSession(
    expected: TelemetrySession?,
    operation: DiagnosticOperation,
  ): DiagnosticSpan = synchronized(lock) {
    if (fence.session == expected) startSpan(operation) else NoopDiagnosticSpan
  }

  // Spans follow guardedSpan, so finishing one after a fence change does nothing.
  fun startSpan(operation: DiagnosticOperation): DiagnosticSpan =
    guardedSpan { sink -> sink.startSpan(operation) }

  // A startup span is recorded only when the elapsed time is within 0 to 600_000 ms.
  fun startStartup(elapsedSinceProcessStartMs: Long): DiagnosticSpan =
    if (elapsedSinceProcessStartMs in 0..600_000) {
      guardedSpan { sink -> sink.startStartup(elapsedSinceProcessStartMs) }
    } else NoopDiagnosticSpan

  // Starts the sink span under lock, using a no-op span if the sink throws. The wrapper forwards
  // at most one finish, and only while the fence still equals the one seen at start. It does this
  // by queueing a Finish command that the worker applies to the base span.
  private fun guardedSpan(start: (DiagnosticSink) -> DiagnosticSpan): DiagnosticSpan {
    val eligible: Fence
    val base: DiagnosticSpan
    synchronized(lock) {
      if (!initialized || closed || !canDiagnostics(fence)) return NoopDiagnosticSpan
      eligible = fence
      base = try { start(diagnostics) } catch (_: Exception) { NoopDiagnosticSpan }
    }
    val completed = AtomicBoolean(false)
    return object : DiagnosticSpan {
      // Uses System.nanoTime rather than the injected clock.
      override fun finish(result: DiagnosticResult) = finishAt(result, System.nanoTime())

      override fun finishAt(result: DiagnosticResult, endedNanos: Long) {
        if (!completed.compareAndSet(false, true)) return
        synchronized(lock) {
          if (!closed && fence == eligible && canDiagnostics(eligible)) {
            enqueueDiagnosticLocked(Command.Finish(base, result, endedNanos, eligible))
          }
        }
      }
    }
  }

  // Counts must nest: total in 1..100_000, slow no more than total, frozen no more than slow. For
  // example (10, 3, 1) is sent and (10, 3, 5) is ignored.
  fun frames(operation: DiagnosticOperation, totalFrames: Int, slowFrames: Int, frozenFrames: Int) {
    if (totalFrames !in 1..100_000 || slowFrames !in 0..totalFrames || frozenFrames !in 0..slowFrames) {
      return
    }
    synchronized(lock) {
      if (!initialized || closed || !canDiagnostics(fence)) return
      enqueueDiagnosticLocked(Command.Frames(operation, totalFrames, slowFrames, frozenFrames, fence))
    }
  }

  fun framesForSession(
    expected: TelemetrySession?,
    operation: DiagnosticOperation,
    totalFrames: Int,
    slowFrames: Int,
    frozenFrames: Int,
  ) {
    synchronized(lock) {
      if (fence.session == expected) frames(operation, totalFrames, slowFrames, frozenFrames)
    }
  }

  // Binds the fence when the reporter is created, so the returned function reports only while the
  // fence is unchanged. A no-op is returned when diagnostics are not allowed now.
  fun frameReporter(operation: DiagnosticOperation): (Int, Int, Int) -> Unit {
    val eligible = synchronized(lock) {
      if (!initialized || closed || !canDiagnostics(fence)) null else fence
    } ?: return { _, _, _ -> }
    return { totalFrames, slowFrames, frozenFrames ->
      synchronized(lock) {
        if (fence == eligible) frames(operation, totalFrames, slowFrames, frozenFrames)
      }
    }
  }

  // Returns once the worker has handled every command sent before this call, including its
  // persistence. Uploads still in flight may post later commands.
  suspend fun awaitPersistence() {
    CompletableDeferred<Unit>().also { commands.send(Command.Barrier(it)) }.await()
  }

  // Marks the runtime closed first, so new calls are ignored or, for consent, rejected. It then
  // waits for the worker to stop the wake timer and shut the sink down, closes the channel and
  // joins the worker. Commands already queued still run but find their fences stale, and repeated
  // calls return at once.
  suspend fun shutdown() {
    synchronized(lock) {
      if (closed) return
      closed = true
      mutableInitialChoiceAvailable.value = false
      fence = fence.copy(epoch = fence.epoch + 1, allowed = false)
      uploadJob?.cancel()
      revokeDiagnosticsLocked()
    }
    CompletableDeferred<Unit>().also { commands.send(Command.Shutdown(it)) }.await()
    commands.close()
    worker.join()
  }

  private suspend fun process(command: Command) {
    when (command) {
      is Command.Initialize -> {
        // Loads only once. If updateContext already ran, the queue is narrowed to that context's
        // scope, or emptied when collection is not allowed.
        if (!initialized) {
          stored = load()
          val currentFence = synchronized(lock) { fence }
          if (currentFence.known) {
            stored = stored.copy(queue = if (currentFence.allowed) queueForScope(currentFence) else emptyList())
          }
          synchronized(lock) {
            mutableConsent.value = TelemetryConsent(stored.metricsEnabled, stored.diagnosticsEnabled, stored.reviewed)
            initialized = true
            // The initial choice is offered only when nothing has been reviewed and no consent
            // call has been accepted since construction.
            mutableInitialChoiceAvailable.value = !closed && !stored.reviewed && consentRevision == 0L
          }
          // Applies resets requested before initialization, which resetInstallIfNeeded ignored
          // until now.
          resetInstallIfNeeded()
          prune()
          persist()
          configureDiagnostics()
          // With no known context there is nothing to upload yet, so the Context command schedules
          // the first flush.
          if (currentFence.known) scheduleFlush(0)
        }
        command.done.complete(Unit)
      }
      is Command.Consent -> {
        check(initialized)
        // A newer consent call superseded this one, so its values are not stored.
        val current = synchronized(lock) { consentRevision == command.revision }
        if (!current) {
          command.done.complete(Unit)
          return
        }
        // Turning metrics off drops every queued event.
        stored = stored.copy(
          reviewed = true,
          metricsEnabled = command.metrics,
          diagnosticsEnabled = command.diagnostic,
          queue = if (command.metrics) stored.queue else emptyList(),
        )
        resetInstallIfNeeded()
        prune()
        persist()
        synchronized(lock) {
          // Checked again because another consent call may have been accepted while this one was
          // persisting.
          if (consentRevision == command.revision) {
            mutableConsent.value = TelemetryConsent(
              command.metrics,
              command.diagnostic,
              true,
            )
          }
        }
        configureDiagnostics()
        if (command.metrics) scheduleNext()
        command.done.complete(Unit)
      }
      is Command.Context -> {
        // A different epoch means this change was superseded, so nothing is done for it.
        val current = synchronized(lock) { fence.takeIf { it.epoch == command.epoch } } ?: return
        if (initialized) {
          resetInstallIfNeeded()
          // Events from other scopes are discarded, so switching session drops the previous
          // session's queue.
          stored = stored.copy(queue = if (current.allowed) queueForScope(current) else emptyList())
          persist()
          if (isCurrent(current)) configureDiagnostics()
          scheduleFlush(0)
        }
      }
      is Command.Event -> {
        // Only events stamped with the exact current fence are kept, so anything tracked before a
        // context or consent change is dropped.
        if (!isCurrent(command.fence) || !canMetrics(command.fence)) return
        // A null result from the privacy filter drops the event.
        val allowedProperties = TelemetryPrivacyFilter.properties(
          command.event,
          command.properties,
          metadata,
          stored.installId,
        ) ?: return
        // Each accepted event gets a fresh random id, which is later used to match upload results.
        val event = TelemetryWireEvent(
          command.event.wire,
          UUID.randomUUID().toString(),
          Instant.ofEpochMilli(command.time).toString(),
          allowedProperties,
        )
        if (!TelemetryPrivacyFilter.accepts(event)) return
        // The digest ties the event to the scope it was tracked under, and queueForScope drops it
        // once that scope is no longer current.
        stored = stored.copy(
          queue = stored.queue + QueuedTelemetry(event, digest(command.fence)),
        )
        prune()
        persist()
        // Delays the flush so events can gather into a batch; an earlier pending wake is kept.
        scheduleFlush(policy.batchDelayMillis)
      }
      is Command.Capture ->
        if (isCurrentDiagnostic(command.fence)) {
          safeDiagnostics { it.capture(command.operation, command.error, command.cause) }
        }
      is Command.Frames ->
        if (isCurrentDiagnostic(command.fence)) {
          safeDiagnostics {
            it.frames(command.operation, command.total, command.slow, command.frozen)
          }
        }
      is Command.Finish ->
        if (isCurrentDiagnostic(command.fence)) {
          // Span errors are swallowed like other sink failures.
          runCatching { command.span.finishAt(command.result, command.endedNanos) }
        }
      // Clears the wake state before uploading so that beginUpload can schedule a new wake.
      Command.Flush -> {
        wakeJob?.cancel()
        wakeJob = null
        wakeAt = Long.MAX_VALUE
        beginUpload()
      }
      is Command.Uploaded -> {
        // Ignores results from a superseded attempt or fence. UNAUTHORIZED empties the whole
        // queue; otherwise only this batch changes. On RETRY, an item with attempts + 1 below
        // maxAttempts is kept with the count raised and nextAttemptAt = now + backoff(old count).
        // Every other batch item is removed. With maxAttempts 8, an item at 7 attempts is dropped
        // on RETRY.
        val active = uploadAttempt
        if (active !== command.attempt || !isCurrent(command.attempt.fence) || !canMetrics(command.attempt.fence)) return
        uploadAttempt = null
        uploadJob = null
        val now = clock()
        val updated = if (command.result == TelemetryUploadResult.UNAUTHORIZED) {
          emptyList()
        } else {
          stored.queue.mapNotNull { item ->
            if (item.event.eventId !in command.attempt.ids) item
            else if (command.result == TelemetryUploadResult.RETRY && item.attempts + 1 < policy.maxAttempts) {
              item.copy(
                attempts = item.attempts + 1,
                nextAttemptAt = now + backoff(item.attempts),
              )
            } else null
          }
        }
        stored = stored.copy(queue = updated)
        prune()
        persist()
        scheduleNext()
      }
      is Command.Barrier -> command.done.complete(Unit)
      is Command.Shutdown -> {
        wakeJob?.cancel()
        safeDiagnostics { it.shutdown() }
        command.done.complete(Unit)
      }
    }
  }

  // Skips while an attempt for the same fence is in flight. Otherwise it prunes, keeps only the
  // current scope's events, persists, and sends up to batchSize events whose nextAttemptAt has
  // passed. With none due, it schedules a wake for the earliest retry.
  private fun beginUpload() {
    val target = synchronized(lock) {
      if (!initialized || closed || !canMetrics(fence)) null else fence
    } ?: return
    if (uploadAttempt?.fence == target) return
    prune()
    stored = stored.copy(queue = queueForScope(target))
    persist()
    val due = stored.queue
      .filter { it.nextAttemptAt <= clock() }
      .take(policy.batchSize)
    if (due.isEmpty()) {
      scheduleNext()
      return
    }
    val attempt = UploadAttempt(target, due.map { it.event.eventId }.toSet())
    uploadAttempt = attempt
    // The upload runs outside the worker and reports back through a command, so the worker never
    // waits on the network. On cancellation a RETRY result is still sent under NonCancellable
    // before rethrowing, and other exceptions count as RETRY.
    uploadJob = scope.launch(ioDispatcher) {
      if (!isCurrent(target) || !canMetrics(target)) return@launch
      val result = try {
        transport.upload(target.session, TelemetryBatch(events = due.map { it.event }))
      } catch (exception: CancellationException) {
        withContext(NonCancellable) { sendSafely(Command.Uploaded(attempt, TelemetryUploadResult.RETRY)) }
        throw exception
      } catch (_: Exception) {
        TelemetryUploadResult.RETRY
      }
      sendSafely(Command.Uploaded(attempt, result))
    }
  }

  // An empty queue schedules nothing, and a due time in the past becomes a zero delay.
  private fun scheduleNext() {
    val next = stored.queue.minOfOrNull { it.nextAttemptAt } ?: return
    scheduleFlush((next - clock()).coerceAtLeast(0))
  }

  // Keeps an active wake that is due no later than the new time; otherwise it replaces the wake.
  // Example: a wake due at 1_000 survives a request for 2_000 but is replaced by a request for
  // 500.
  private fun scheduleFlush(delayMillis: Long) {
    val due = clock() + delayMillis
    val current = wakeJob
    if (current?.isActive == true && wakeAt <= due) return
    current?.cancel()
    wakeAt = due
    wakeJob = scope.launch(ioDispatcher) {
      delay(delayMillis)
      commands.trySend(Command.Flush)
    }
  }

  // Doubles for each previous attempt from initialBackoffMillis and is capped at maxBackoffMillis.
  // Clamping the shift at 15 keeps the product in Long range. With the defaults, 0 attempts gives
  // 30_000 ms, 3 gives 240_000 ms, and 10 or more hits the 6-hour cap.
  private fun backoff(previousAttempts: Int): Long =
    minOf(policy.maxBackoffMillis, policy.initialBackoffMillis * (1L shl previousAttempts.coerceIn(0, 15)))

  // Keeps items whose occurredAt parses and lies between maxAgeMillis ago and 60 seconds ahead,
  // with attempts below maxAttempts; an unparseable time becomes Long.MIN_VALUE and is dropped. It
  // then keeps the last maxEvents added and drops the oldest until the JSON encoding fits
  // maxBytes.
  private fun prune() {
    val now = clock()
    var retained = stored.queue.filter { item ->
      val occurred = runCatching { Instant.parse(item.event.occurredAt).toEpochMilli() }.getOrDefault(Long.MIN_VALUE)
      occurred in (now - policy.maxAgeMillis)..(now + 60_000) &&
        item.attempts in 0..<policy.maxAttempts
    }
    retained = retained.takeLast(policy.maxEvents)
    while (retained.isNotEmpty()) {
      val bytes = json.encodeToString(retained).toByteArray(Charsets.UTF_8).size
      if (bytes <= policy.maxBytes) break
      retained = retained.drop(1)
    }
    stored = stored.copy(queue = retained)
  }

  // A missing file yields fresh state without clearing. Any decode or validation failure clears
  // storage and also yields fresh state with a new install id.
  private fun load(): StoredTelemetry {
    try {
      val bytes = storage.read() ?: return emptyState()
      val parsed = json.decodeFromString<StoredTelemetry>(bytes.toString(Charsets.UTF_8))
      require(parsed.version == 1 && parsed.consentVersion == 1 && parsed.environment == metadata.environment.wire)
      require(parsed.reviewed || (!parsed.metricsEnabled && !parsed.diagnosticsEnabled))
      require(TelemetryPrivacyFilter.uuidV4(parsed.installId))
      require(parsed.queue.size <= policy.maxEvents)
      // Each event must carry this install id and environment, compared through toString against
      // the values wrapped in quotes. nextAttemptAt may not exceed now plus maxBackoffMillis, the
      // most that one backoff step adds.
      require(parsed.queue.all {
        TelemetryPrivacyFilter.accepts(it.event) &&
          it.event.properties["anonymous_install_id"]?.toString() == "\"${parsed.installId}\"" &&
          it.event.properties["environment"]?.toString() == "\"${metadata.environment.wire}\"" &&
          Regex("[a-f0-9]{64}").matches(it.scopeDigest) &&
          it.attempts in 0..<policy.maxAttempts &&
          it.nextAttemptAt in 0..(clock() + policy.maxBackoffMillis)
      })
      require(parsed.metricsEnabled || parsed.queue.isEmpty())
      return parsed
    } catch (_: Exception) {
      runCatching { storage.clear() }
      return emptyState()
    }
  }

  // Each call draws a new random install id, so a failed load or failClosed starts a new anonymous
  // identity.
  private fun emptyState() = StoredTelemetry(
    version = 1,
    consentVersion = 1,
    environment = metadata.environment.wire,
    reviewed = false,
    installId = UUID.randomUUID().toString(),
  )

  // Writes only when stored differs from the last write. A storage exception propagates to the
  // worker, which then fails closed.
  private fun persist() {
    if (stored == persisted) return
    storage.write(json.encodeToString(stored).toByteArray(Charsets.UTF_8))
    persisted = stored
  }

  // Keeps only the items whose digest matches the given fence's scope.
  private fun queueForScope(value: Fence): List<QueuedTelemetry> {
    if (stored.queue.isEmpty()) return stored.queue
    val target = digest(value)
    return stored.queue.filter { it.scopeDigest == target }
  }

  // Hex SHA-256 of install id, environment and scope: 64 lowercase characters, as load requires.
  // The identity key length keeps the split unambiguous: identity a:b with session c gives
  // account:3:a:b:c, and identity a with session b:c gives account:1:a:b:c. Because the install id
  // is hashed in, rotating it orphans every old digest.
  private fun digest(value: Fence): String {
    val scope = value.session?.let {
      "account:${it.identityKey.length}:${it.identityKey}:${it.sessionKey}"
    } ?: "anonymous"
    return MessageDigest.getInstance("SHA-256")
      .digest("${stored.installId}|${metadata.environment.wire}|$scope".toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }

  // A fence is current only when the runtime is not closed and every fence field is equal.
  private fun isCurrent(value: Fence): Boolean = synchronized(lock) { !closed && fence == value }

  private fun isCurrentDiagnostic(value: Fence): Boolean = synchronized(lock) {
    initialized && !closed && fence == value && canDiagnostics(value)
  }

  // An upload that finishes after shutdown has closed the channel is dropped instead of throwing.
  private suspend fun sendSafely(command: Command) {
    try {
      commands.send(command)
    } catch (_: ClosedSendChannelException) {
    }
  }

  // Reads the published consent, which lags on enabling until the worker has persisted it.
  private fun canMetrics(value: Fence): Boolean =
    metadata.canReport && value.known && value.allowed && mutableConsent.value.metricsEnabled

  private fun canDiagnostics(value: Fence): Boolean =
    metadata.canReport && value.known && value.allowed && mutableConsent.value.diagnosticsEnabled

  // Called under lock. Caps queued diagnostics at 64 and returns whether the command was queued.
  private fun enqueueDiagnosticLocked(command: Command.Diagnostic): Boolean {
    if (pendingDiagnostics.incrementAndGet() > 64) {
      pendingDiagnostics.decrementAndGet()
      return false
    }
    if (commands.trySend(command).isSuccess) return true
    pendingDiagnostics.decrementAndGet()
    return false
  }

  // Keeps the old permit if the sink throws. Storing the permit in the fence makes the cleanup's
  // configure call use it, and the flag makes the worker disable and clear the sink before its
  // next command.
  private fun revokeDiagnosticsLocked() {
    val permit = runCatching { diagnostics.revoke() }.getOrDefault(fence.diagnosticPermit)
    fence = fence.copy(diagnosticPermit = permit)
    diagnosticCleanupRequired = true
  }

  // Clears the flag under lock so each revocation is handled once. Sink errors are ignored.
  private fun cleanupDiagnostics() {
    val permit = synchronized(lock) {
      if (!diagnosticCleanupRequired) return
      diagnosticCleanupRequired = false
      fence.diagnosticPermit
    }
    try {
      diagnostics.configure(false, permit)
      diagnostics.clear()
    } catch (_: Exception) {
    }
  }

  // Does nothing before initialization and leaves the flag set, so Initialize applies it later. A
  // reset gives a new install id and an empty queue, which the caller's next persist writes.
  private fun resetInstallIfNeeded() {
    val reset = synchronized(lock) {
      if (!initialized || !installResetRequired) return@synchronized false
      installResetRequired = false
      true
    }
    if (reset) stored = stored.copy(installId = UUID.randomUUID().toString(), queue = emptyList())
  }

  // Waits when reporting is possible and diagnostics are consented but no context is known yet.
  // Otherwise it disables the sink with the current permit, or prepares the scope digest and
  // enables the sink only if the fence is still current after prepareScope returns.
  private fun configureDiagnostics() {
    val snapshot = synchronized(lock) {
      if (!initialized || closed || (metadata.canReport && !fence.known && mutableConsent.value.diagnosticsEnabled)) return
      fence to canDiagnostics(fence)
    }
    if (!snapshot.second) {
      safeDiagnostics { it.configure(false, snapshot.first.diagnosticPermit) }
    } else {
      safeDiagnostics { it.prepareScope(digest(snapshot.first)) }
      if (isCurrentDiagnostic(snapshot.first)) {
        safeDiagnostics { it.configure(true, snapshot.first.diagnosticPermit) }
      }
    }
  }

  private fun safeDiagnostics(action: (DiagnosticSink) -> Unit) {
    try {
      action(diagnostics)
    } catch (_: Exception) {
      // Diagnostics are best-effort; failures are ignored.
    }
  }

  // Invalidates the fence, resets published consent, cancels the upload, revokes diagnostics and
  // cleans up the sink at once. It then discards in-memory state and storage; clearing persisted
  // makes sure the next persist writes again.
  private fun failClosed() {
    synchronized(lock) {
      fence = fence.copy(epoch = fence.epoch + 1)
      mutableConsent.value = TelemetryConsent()
      mutableInitialChoiceAvailable.value = false
      uploadJob?.cancel()
      revokeDiagnosticsLocked()
    }
    cleanupDiagnostics()
    stored = emptyState()
    persisted = null
    runCatching { storage.clear() }
  }
}
