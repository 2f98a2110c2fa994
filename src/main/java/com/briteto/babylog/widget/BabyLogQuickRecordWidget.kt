package com.briteto.babylog.widget

import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow

class BabyLogQuickRecordWidget : GlanceAppWidget() {
    /**
     * Exact mode recomposes for each size the host reports.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Falls back to id 1 when the widget id can't be resolved or isn't positive
        val appWidgetId = runCatching {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        }.getOrDefault(1).takeIf { it > 0 } ?: 1
        // A safe cast, so an application that does not implement WidgetRuntimeOwner leaves
        // coordinator null and the widget takes the signed-out branch.
        val owner = context.applicationContext as? WidgetRuntimeOwner
        val coordinator = owner?.widgetCoordinator
        val renderStateFlow: StateFlow<WidgetRenderState>? = coordinator?.renderStateFlow(appWidgetId)
        val configFlow: StateFlow<WidgetInstanceConfig>? = coordinator?.instanceConfigFlow(appWidgetId)
        // A missing configuration or a non-positive scale falls back to 1f, so layout never sizes
        // text with zero or negative scaling.
        val fontScale = context.resources?.configuration?.fontScale?.takeIf { it > 0f } ?: 1f
        val hostPackage = context.packageName
        provideContent {
            if (renderStateFlow != null && configFlow != null && coordinator != null) {
                // Keyed on coordinator, so both lambdas keep their identity across recompositions,
                // and each call reads the time and zone when it runs rather than when it was
                // built.
                val nowProvider = remember(coordinator) { { coordinator.currentInstant() } }
                val zoneProvider = remember(coordinator) { { coordinator.currentZone() } }
                BabyLogQuickRecordWidgetSessionContent(
                    renderStateFlow = renderStateFlow,
                    configFlow = configFlow,
                    appWidgetId = appWidgetId,
                    nowProvider = nowProvider,
                    zoneProvider = zoneProvider,
                    fontScale = fontScale,
                    hostPackage = hostPackage,
                )
            } else {
                // No runtime coordinator available: render a static signed-out widget
                BabyLogQuickRecordWidgetContent(
                    renderState = WidgetRenderState.SignedOut,
                    config = WidgetInstanceConfig(
                        appWidgetId = appWidgetId,
                        targetMode = WidgetTargetMode.FOLLOW_CURRENT,
                    ),
                    appWidgetId = appWidgetId,
                    now = Instant.now(),
                    zone = ZoneId.systemDefault(),
                    fontScale = fontScale,
                    hostPackage = hostPackage,
                )
            }
        }
    }

    companion object {
        val SMALL_SIZE = DpSize(110.dp, 110.dp)
        val MEDIUM_SIZE = DpSize(220.dp, 110.dp)
        val LARGE_SIZE = DpSize(250.dp, 260.dp)
    }
}
