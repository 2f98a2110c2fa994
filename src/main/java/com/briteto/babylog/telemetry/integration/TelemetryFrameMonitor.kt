/*
 * Counts one window's frame durations and reports them in batches tagged by DiagnosticOperation.
 * Frame callbacks arrive on a private HandlerThread and feed a FrameAggregate. At 120 frames, or
 * every 5 seconds through a runnable that reposts itself, drain hands the total, slow and frozen
 * counts to the current reporter. After start, the aggregate, operation and reporter change only
 * on that thread, and screen posts its switch there.
 */
package com.briteto.babylog.telemetry.integration

import android.os.Handler
import android.os.HandlerThread
import android.view.Display
import android.view.FrameMetrics
import android.view.Window
import com.briteto.babylog.telemetry.DiagnosticOperation

internal class TelemetryFrameMonitor(
    private val window: Window,
    private val reporter: (DiagnosticOperation) -> (Int, Int, Int) -> Unit,
) {
    private val thread = HandlerThread("BabyLogFrames")
    private var handler: Handler? = null
    @Volatile
    private var stopped = false
    @Volatile
    private var display: Display? = null
    private var operation = DiagnosticOperation.APP_START
    private var refreshRate = 60f
    private var aggregate = FrameAggregate(refreshRate)
    private var report: (Int, Int, Int) -> Unit = { _, _, _ -> }

    /**
     * Runs on the handler passed at registration, and the volatile stopped flag drops frames that
     * arrive after stop.
     */
    private val listener = Window.OnFrameMetricsAvailableListener { _, metrics, _ ->
        if (stopped) return@OnFrameMetricsAvailableListener
        aggregate.add(metrics.getMetric(FrameMetrics.TOTAL_DURATION), display?.refreshRate)
        if (aggregate.total >= FLUSH_SIZE) drain()
    }

    private val periodic = object : Runnable {
        override fun run() {
            if (stopped) return
            drain()
            handler?.postDelayed(this, INTERVAL_MILLIS)
        }
    }

    fun start() {
        // Calling start a second time throws IllegalStateException.
        check(handler == null)
        display = window.decorView.display
        // Out-of-range or non-finite rates fall back to 60 Hz.
        refreshRate = display?.refreshRate?.takeIf { it.isFinite() && it in 24f..480f } ?: 60f
        report = reporter(operation)
        thread.start()
        val next = Handler(thread.looper)
        try {
            window.addOnFrameMetricsAvailableListener(listener, next)
            next.postDelayed(periodic, INTERVAL_MILLIS)
        } catch (error: Exception) {
            stopped = true
            thread.quitSafely()
        }
        handler = next
    }

    fun screen(value: DiagnosticOperation) {
        display = window.decorView.display
        val nextRate = display?.refreshRate?.takeIf { it.isFinite() && it in 24f..480f } ?: 60f
        val nextReporter = reporter(value)
        // Before start the handler is null and the switch is dropped. Otherwise the old screen's
        // frames are drained under the old reporter before the new one takes over.
        handler?.post {
            if (stopped) return@post
            drain()
            operation = value
            refreshRate = nextRate
            aggregate = FrameAggregate(refreshRate)
            report = nextReporter
        }
    }

    private fun drain() {
        if (aggregate.total > 0) report(aggregate.total, aggregate.slow, aggregate.frozen)
        aggregate = FrameAggregate(refreshRate)
        // Each batch gets a reporter freshly built from the current operation.
        report = reporter(operation)
    }

    fun stop() {
        // Frames counted since the last drain are not reported.
        stopped = true
        runCatching { window.removeOnFrameMetricsAvailableListener(listener) }
        handler?.removeCallbacksAndMessages(null)
        thread.quitSafely()
    }

    private companion object {
        const val FLUSH_SIZE = 120
        const val INTERVAL_MILLIS = 5_000L
    }
}
