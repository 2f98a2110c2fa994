package com.briteto.babylog.telemetry

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Work queued as commands is handled by one coroutine, one command at a time. Shared state is read
 * and written under lock.
 */
internal class TelemetryRuntime(
    private val scope: CoroutineScope,
    private val transport: TelemetryTransport,
    private val uploadEnabled: () -> Boolean,
    private val queuePolicy: TelemetryQueuePolicy,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    /**
     * The channel is unlimited, so trySend under the lock never suspends. It only fails after
     * close.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)

    private var fence = Fence(diagnostics = true)
    @Volatile private var closed = false
    private var session: TelemetrySession? = null
    private var pending = emptyList<TelemetryBatch>()
    private var activeAttempt: UploadAttempt? = null
    private var flushScheduled = false
    /**
     * This is the earliest clock time the next upload may start. Zero never delays.
     */
    private var retryAt = 0L

    init {
        scope.launch {
            for (command in commands) {
                process(command)
            }
        }
    }

    fun openSession(value: TelemetrySession) {
        synchronized(lock) {
            if (closed) return
            session = value
            // A new fence drops spans that were started for the previous session.
            fence = Fence(fence.diagnostics)
        }
    }

    fun submit(batch: TelemetryBatch) {
        synchronized(lock) {
            if (closed) return
            pending = pending + batch
            scheduleFlush(queuePolicy.batchDelayMillis)
        }
    }

    fun startStartup(start: (TelemetrySession) -> DiagnosticSpan): DiagnosticSpan {
        // This check runs without the lock. guardedSpan checks closed again under the lock.
        if (closed) return DiagnosticSpan {}
        return guardedSpan(start)
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        // The channel is closed outside the lock. The loop in init ends after the already queued
        // commands are processed.
        commands.close()
    }

    private suspend fun sendSafely(command: Command) {
        try {
            commands.send(command)
        } catch (_: ClosedSendChannelException) {
            // The runtime is closed; late commands are dropped.
        }
    }

    private fun process(command: Command) {
        when (command) {
            is Command.Finish -> command.span.finishAt(command.result, command.endedNanos)
            Command.Flush -> flush()
            is Command.Uploaded -> finishUpload(command.attempt, command.result)
        }
    }

    private fun canDiagnostics(fence: Fence): Boolean = fence.diagnostics

    private fun enqueueDiagnosticLocked(command: Command.Diagnostic) {
        commands.trySend(command)
    }

    private fun startSpanForSession(start: (TelemetrySession) -> DiagnosticSpan): DiagnosticSpan =
        synchronized(lock) {
            val current = session ?: return DiagnosticSpan {}
            start(current)
        }

    /**
     * Wraps a span so that it is finished at most once and only while the fence it was started
     * under is still current.
     */
    private fun guardedSpan(start: (TelemetrySession) -> DiagnosticSpan): DiagnosticSpan {
        val captured: Fence
        val span: DiagnosticSpan
        synchronized(lock) {
            if (closed || !canDiagnostics(fence)) return DiagnosticSpan {}
            captured = fence
            // startSpanForSession takes the same monitor again, which works because JVM monitors
            // are reentrant. It returns a no-op span when there is no session.
            span = startSpanForSession(start)
        }
        val finished = AtomicBoolean(false)
        return object : DiagnosticSpan {
            override fun finish(result: DiagnosticResult) {
                finishAt(result, System.nanoTime())
            }

            override fun finishAt(result: DiagnosticResult, endedNanos: Long) {
                // Only the first call counts, even when its enqueue is then skipped because the
                // fence changed.
                if (finished.compareAndSet(false, true)) {
                    synchronized(lock) {
                        if (!closed && fence == captured && canDiagnostics(captured)) {
                            enqueueDiagnosticLocked(
                                Command.Finish(span, result, endedNanos, captured)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun scheduleFlush(delayMillis: Long) {
        // At most one delayed flush is pending at a time. flush clears the flag before deciding
        // anything.
        if (!flushScheduled) {
            flushScheduled = true
            scope.launch {
                delay(delayMillis)
                sendSafely(Command.Flush)
            }
        }
    }

    private fun flush() {
        synchronized(lock) {
            flushScheduled = false
            if (closed || activeAttempt != null || !uploadEnabled()) return
            val current = session ?: return
            val batch = pending.firstOrNull() ?: return
            // For example, retryAt 130_000 and clock 100_000 give a wait of 30_000 ms, so the
            // flush is rescheduled.
            val wait = retryAt - clock()
            if (wait > 0L) {
                scheduleFlush(wait)
                return
            }
            val attempt = UploadAttempt(current, batch)
            // This is set before the upload launches, so a later flush returns early instead of
            // starting a parallel upload.
            activeAttempt = attempt
            beginUpload(attempt)
        }
    }

    private fun beginUpload(attempt: UploadAttempt) {
        scope.launch {
            val result =
                try {
                    transport.upload(attempt.session, attempt.batch)
                } catch (cancel: CancellationException) {
                    // Report the attempt even when cancelled so the queue is not left waiting.
                    withContext(NonCancellable) {
                        sendSafely(Command.Uploaded(attempt, TelemetryUploadResult.RETRY))
                    }
                    // The attempt may also be reported after the cancellation. finishUpload
                    // ignores that second report through its identity check.
                    throw cancel
                } catch (_: Exception) {
                    TelemetryUploadResult.RETRY
                }
            sendSafely(Command.Uploaded(attempt, result))
        }
    }

    private fun finishUpload(attempt: UploadAttempt, result: TelemetryUploadResult) {
        synchronized(lock) {
            // The identity check ignores stale or duplicate reports for an attempt that is no
            // longer active.
            if (activeAttempt !== attempt) return
            activeAttempt = null
            if (result == TelemetryUploadResult.RETRY) {
                retryAt = clock() + queuePolicy.initialBackoffMillis
            } else {
                // Any non-RETRY result drops the batch. List minus removes only the first equal
                // element, so a duplicate batch stays queued.
                pending = pending - attempt.batch
            }
            if (!closed && pending.isNotEmpty()) {
                scheduleFlush(queuePolicy.batchDelayMillis)
            }
        }
    }

    private class Fence(val diagnostics: Boolean)

    private sealed interface Command {
        sealed interface Diagnostic : Command

        data class Finish(
            val span: DiagnosticSpan,
            val result: DiagnosticResult,
            val endedNanos: Long,
            val fence: Fence,
        ) : Diagnostic

        data object Flush : Command

        data class Uploaded(
            val attempt: UploadAttempt,
            val result: TelemetryUploadResult,
        ) : Command
    }

    private class UploadAttempt(
        val session: TelemetrySession,
        val batch: TelemetryBatch,
    )
}
