package com.briteto.babylog.widget

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Entry point for the status widget.
 * SizeMode.Exact gives the shared content the host's exact size so it can
 * select the small (1x1) or medium (2x1) layout.
 */
class BabyLogStatusWidget : GlanceAppWidget() {
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If resolving the id fails or gives a non-positive id, it falls back to 1, so a render
        // state is always requested for some id.
        val appWidgetId = runCatching { GlanceAppWidgetManager(context).getAppWidgetId(id) }
            .getOrDefault(1)
            .takeIf { it > 0 }
            ?: 1
        val coordinator = (context.applicationContext as? WidgetRuntimeOwner)
            ?.widgetCoordinator
        val renderState = coordinator?.renderStateFlow(appWidgetId)
        // A missing or non-positive font scale becomes 1f.
        val initialFontScale = context.resources?.configuration?.fontScale
            ?.takeIf { it > 0f }
            ?: 1f
        val hostPackage = context.packageName
        // Without a coordinator there is no state stream, so a one-off SignedOut frame is drawn
        // with the system clock and zone.
        provideContent {
            if (renderState != null && coordinator != null) {
                BabyLogStatusWidgetSessionContent(
                    renderStateFlow = renderState,
                    appWidgetId = appWidgetId,
                    nowProvider = { coordinator.currentInstant() },
                    zoneProvider = { coordinator.currentZone() },
                    initialFontScale = initialFontScale,
                    hostPackage = hostPackage
                )
            } else {
                BabyLogStatusWidgetContent(
                    renderState = WidgetRenderState.SignedOut,
                    appWidgetId = appWidgetId,
                    nowMillis = Instant.now(),
                    zoneId = ZoneId.systemDefault(),
                    fontScale = initialFontScale,
                    hostPackage = hostPackage
                )
            }
        }
    }

    companion object {
        val SMALL_SIZE = DpSize(110.dp, 110.dp)
        val MEDIUM_SIZE = DpSize(220.dp, 110.dp)

        private val CLOCK_FORMATTER = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * Dates are compared in zone. With now on the 8th, an instant at 14:05 on the 8th gives
         * "14:05", one on the 7th gives "昨天 14:05", and one on 3 March gives "3月3日 14:05".
         */
        internal fun formatClock(instant: Instant, now: Instant, zone: ZoneId): String {
            val target = instant.atZone(zone)
            val today = now.atZone(zone).toLocalDate()
            val date = target.toLocalDate()
            val clock = target.format(CLOCK_FORMATTER)
            return when (date) {
                today -> clock
                today.minusDays(1) -> "昨天 $clock"
                else -> "${date.monthValue}月${date.dayOfMonth}日 $clock"
            }
        }
    }
}
