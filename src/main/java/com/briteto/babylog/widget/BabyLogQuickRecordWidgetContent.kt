/*
 * Turns one quick-record render state into a widget layout. Signed-out, no-baby and inaccessible
 * states get a fixed message card. A Content or TogetherContent value in HIDDEN mode is reduced
 * here to its hidden-privacy value, so it draws like a state that arrives already hidden. Every
 * other content state picks a full layout by size class, for one baby or for a together pair.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId

/**
 * Picks the layout from render state, privacy mode and size class. The same now and zone are
 * passed to every branch, so all cards read one moment.
 */
@Composable
internal fun BabyLogQuickRecordWidgetContent(
    state: WidgetRenderState,
    fontScale: Float,
    config: WidgetInstanceConfig,
    sizeClass: QuickRecordSizeClass,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    hostPackageName: String,
) {
    // The first three states need no snapshot, config, clock or host package. Each draws only a
    // message card with the brand title and the font scale.
    when (state) {
        WidgetRenderState.SignedOut ->
            QuickRecordMessageCard("宝记", "打开宝记登录", fontScale)

        WidgetRenderState.NoBaby ->
            QuickRecordMessageCard("宝记", "还没有记录", fontScale)

        // The coordinator gives this state when the config is marked inaccessible or was saved
        // under another account, so the card asks for a new choice.
        WidgetRenderState.Inaccessible ->
            QuickRecordMessageCard("宝记", "这个宝宝已不可查看，点按重新选择", fontScale)

        is WidgetRenderState.Content -> {
            // The snapshot is used as given. Beyond the HIDDEN reduction below, this function
            // filters nothing itself.
            val snapshot = state.snapshot
            // In HIDDEN mode the snapshot is reduced to a HiddenPrivacy value. The layout then
            // receives only the name, the write permission and the tracking flags, and never any
            // event times or the clock.
            if (state.privacyMode == WidgetPrivacyMode.HIDDEN) {
                // When quickRecord is null, writable falls back to snapshot.canRecord and
                // diaperPoopOnly falls back to false.
                val quick = snapshot.quickRecord
                // Example: quickRecord = null with canRecord = true gives canRecord true and
                // diaperPoopOnly false. quickRecord.writable = false gives canRecord false,
                // whatever snapshot.canRecord says.
                HiddenPrivacyQuickRecordLayout(
                    hidden = WidgetRenderState.HiddenPrivacy(
                        displayName = snapshot.displayName,
                        canRecord = quick?.writable ?: snapshot.canRecord,
                        trackingFeeding = snapshot.trackingFeeding,
                        trackingSleep = snapshot.trackingSleep,
                        trackingDiaper = snapshot.trackingDiaper,
                        diaperPoopOnly = quick?.diaperPoopOnly ?: false
                    ),
                    config = config,
                    sizeClass = sizeClass,
                    appWidgetId = appWidgetId,
                    fontScale = fontScale,
                )
            } else {
                // SMALL_2X2 and MEDIUM_4X2 share one layout, and the branch passes its own size
                // class as a literal. LARGE_4X4 takes no size class.
                when (sizeClass) {
                    // The privacy mode is forwarded to every full layout because only HIDDEN is
                    // handled above. Every other mode reaches the layout unchanged.
                    QuickRecordSizeClass.SMALL_2X2 -> SmallOrMediumQuickRecordLayout(
                        snapshot = snapshot,
                        privacyMode = state.privacyMode,
                        config = config,
                        sizeClass = QuickRecordSizeClass.SMALL_2X2,
                        appWidgetId = appWidgetId,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                    QuickRecordSizeClass.MEDIUM_4X2 -> SmallOrMediumQuickRecordLayout(
                        snapshot = snapshot,
                        privacyMode = state.privacyMode,
                        config = config,
                        sizeClass = QuickRecordSizeClass.MEDIUM_4X2,
                        appWidgetId = appWidgetId,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                    // The board layout takes the same snapshot, mode, clock and host package as
                    // the smaller layouts, but only one size exists for it.
                    QuickRecordSizeClass.LARGE_4X4 -> LargeQuickRecordBoardLayout(
                        snapshot = snapshot,
                        privacyMode = state.privacyMode,
                        config = config,
                        appWidgetId = appWidgetId,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                }
            }
        }

        is WidgetRenderState.TogetherContent -> {
            // Each child falls back on its own. One child missing quickRecord does not change how
            // the other child's flags resolve.
            if (state.privacyMode == WidgetPrivacyMode.HIDDEN) {
                val first = state.first
                val second = state.second
                val firstQuick = first.quickRecord
                val secondQuick = second.quickRecord
                // Example: first has quickRecord.writable = false, and second has no quickRecord
                // but canRecord = true. Then firstCanRecord is false and secondCanRecord is true,
                // and secondDiaperPoopOnly is false.
                TogetherHiddenPrivacyQuickRecordLayout(
                    hidden = WidgetRenderState.TogetherHiddenPrivacy(
                        firstDisplayName = first.displayName,
                        secondDisplayName = second.displayName,
                        firstCanRecord = firstQuick?.writable ?: first.canRecord,
                        secondCanRecord = secondQuick?.writable ?: second.canRecord,
                        firstTrackingFeeding = first.trackingFeeding,
                        secondTrackingFeeding = second.trackingFeeding,
                        firstTrackingSleep = first.trackingSleep,
                        secondTrackingSleep = second.trackingSleep,
                        firstTrackingDiaper = first.trackingDiaper,
                        secondTrackingDiaper = second.trackingDiaper,
                        firstDiaperPoopOnly = firstQuick?.diaperPoopOnly ?: false,
                        secondDiaperPoopOnly = secondQuick?.diaperPoopOnly ?: false,
                    ),
                    config = config,
                    sizeClass = sizeClass,
                    appWidgetId = appWidgetId,
                    fontScale = fontScale,
                )
            } else {
                // The together layouts receive no hostPackageName, unlike the single-child
                // layouts.
                when (sizeClass) {
                    // The whole TogetherContent, with both children and the privacy mode, is
                    // passed as content, and the layout takes the children from it.
                    QuickRecordSizeClass.SMALL_2X2 -> TogetherSmallOrMediumQuickRecordLayout(
                        content = state,
                        config = config,
                        sizeClass = QuickRecordSizeClass.SMALL_2X2,
                        appWidgetId = appWidgetId,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                    )
                    QuickRecordSizeClass.MEDIUM_4X2 -> TogetherSmallOrMediumQuickRecordLayout(
                        content = state,
                        config = config,
                        sizeClass = QuickRecordSizeClass.MEDIUM_4X2,
                        appWidgetId = appWidgetId,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                    )
                    // A pair on the 4×4 size uses the together board, which again takes no size
                    // class.
                    QuickRecordSizeClass.LARGE_4X4 -> TogetherLargeQuickRecordBoardLayout(
                        content = state,
                        config = config,
                        appWidgetId = appWidgetId,
                        now = now,
                        zone = zone,
                        fontScale = fontScale,
                    )
                }
            }
        }

        is WidgetRenderState.HiddenPrivacy -> HiddenPrivacyQuickRecordLayout(
            hidden = state,
            config = config,
            sizeClass = sizeClass,
            appWidgetId = appWidgetId,
            fontScale = fontScale,
        )

        is WidgetRenderState.TogetherHiddenPrivacy -> TogetherHiddenPrivacyQuickRecordLayout(
            hidden = state,
            config = config,
            sizeClass = sizeClass,
            appWidgetId = appWidgetId,
            fontScale = fontScale,
        )
    }
}
