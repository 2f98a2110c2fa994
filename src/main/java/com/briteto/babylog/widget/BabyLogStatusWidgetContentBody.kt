/*
 * Picks the widget layout for one render state. The states for signed out, no baby, inaccessible
 * and the two privacy-hidden states each show a single MessageWidgetCard with a fixed or
 * name-based title. The two content states go to a medium or a small layout, chosen by isWide. The
 * class is itself a composable function value, so the host can invoke it with no arguments. Every
 * input, including the clock instant and the zone, is captured when it is built, so a new instance
 * is needed to show a changed state or time.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId

internal class BabyLogStatusWidgetContentBody(
    private val state: WidgetRenderState,
    private val fontScale: Float,
    private val isWide: Boolean,
    private val now: Instant,
    private val zone: ZoneId,
    private val hostPackageName: String,
    private val appWidgetId: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (state) {
            // These three states carry no data, so they share the same fixed title and differ only
            // in the subtitle.
            WidgetRenderState.SignedOut -> MessageWidgetCard(
                title = "宝记",
                subtitle = "打开宝记登录",
                fontScale = fontScale,
            )

            WidgetRenderState.NoBaby -> MessageWidgetCard(
                title = "宝记",
                subtitle = "还没有记录",
                fontScale = fontScale,
            )

            WidgetRenderState.Inaccessible -> MessageWidgetCard(
                title = "宝记",
                subtitle = "这个宝宝已不可查看，点按重新选择",
                fontScale = fontScale,
            )

            is WidgetRenderState.HiddenPrivacy -> MessageWidgetCard(
                title = state.displayName,
                subtitle = "打开宝记查看详情",
                fontScale = fontScale,
            )

            is WidgetRenderState.TogetherHiddenPrivacy -> MessageWidgetCard(
                title = state.pairTitle,
                subtitle = "打开宝记查看详情",
                fontScale = fontScale,
            )

            is WidgetRenderState.TogetherContent -> {
                // Privacy mode is checked here even though separate hidden-privacy states exist,
                // so a content state in HIDDEN mode still falls back to the title-only card.
                // Because this check comes before isWide, a wide widget in hidden mode shows the
                // card, not the medium layout.
                if (state.privacyMode == WidgetPrivacyMode.HIDDEN) {
                    MessageWidgetCard(
                        title = state.pairTitle,
                        subtitle = "打开宝记查看详情",
                        fontScale = fontScale,
                    )
                } else if (isWide) {
                    // Unlike the single-baby medium layout, the paired layouts get neither
                    // appWidgetId nor the privacy mode.
                    MediumTogetherStatusWidgetLayout(
                        first = state.first,
                        second = state.second,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                } else {
                    SmallTogetherStatusWidgetLayout(
                        first = state.first,
                        second = state.second,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                }
            }

            is WidgetRenderState.Content -> {
                val snapshot = state.snapshot
                // The same hidden-first order as the paired branch applies, so neither branch
                // below ever sees HIDDEN as its mode.
                if (state.privacyMode == WidgetPrivacyMode.HIDDEN) {
                    MessageWidgetCard(
                        title = snapshot.displayName,
                        subtitle = "打开宝记查看详情",
                        fontScale = fontScale,
                    )
                } else if (isWide) {
                    // This is the only layout that receives appWidgetId. It takes the current time
                    // under the parameter name instant rather than now.
                    MediumStatusWidgetLayout(
                        snapshot = snapshot,
                        mode = state.privacyMode,
                        appWidgetId = appWidgetId,
                        instant = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                } else {
                    SmallStatusWidgetLayout(
                        snapshot = snapshot,
                        privacyMode = state.privacyMode,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                }
            }
        }
    }
}
