/*
 * Renders a Glance home-screen widget that shows when a baby, or a pair of babies, last had each
 * kind of care event (milk, water, diaper, sleep, solids) and offers buttons that open the main
 * activity with a record action. provideGlance resolves the widget id and asks the application's
 * WidgetRuntimeOwner for a coordinator. The coordinator's per-widget render-state and config
 * StateFlows drive recomposition; without a coordinator a fixed signed-out state is drawn. The
 * shared shell picks a tap action and a size class, then the body chooses small/medium cards or a
 * large multi-row board, in detailed or hidden privacy, for one baby or two. resolveCardModel and
 * resolveTogetherRowModel turn snapshots into plain row models, which the layouts draw with shared
 * button, badge and color helpers.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.semantics.testTag
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.briteto.babylog.MainActivity
import com.briteto.babylog.R

/**
 * Glance entry point for the quick record widget. The class holds no display state of its own;
 * each session reads everything it shows from the coordinator's flows, or falls back to the
 * signed-out render.
 */
class BabyLogQuickRecordWidget : GlanceAppWidget() {
    /**
     * Exact mode composes with the host's real size, so LocalSize.current in the layouts holds the
     * actual widget dimensions. quickRecordSizeClass, the 220 dp badge and button thresholds, and
     * the board row heights all depend on that value.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    /**
     * The id, both flows, the font scale and the package name are read once per session before
     * provideContent. Every later recomposition inside the content lambda reuses these captured
     * values.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Falls back to id 1 when the widget id can't be resolved or isn't positive
        val appWidgetId = runCatching {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        }.getOrDefault(1).takeIf { it > 0 } ?: 1
        // The safe cast yields null when the Application does not implement WidgetRuntimeOwner,
        // and a null owner leads to the static signed-out branch below.
        val owner = context.applicationContext as? WidgetRuntimeOwner
        val coordinator = owner?.widgetCoordinator
        // Both flows are keyed by the resolved appWidgetId, so each placed widget observes its own
        // render state and its own configuration.
        val renderStateFlow: StateFlow<WidgetRenderState>? = coordinator?.renderStateFlow(appWidgetId)
        val configFlow: StateFlow<WidgetInstanceConfig>? = coordinator?.instanceConfigFlow(appWidgetId)
        // A missing or non-positive system font scale is replaced by 1, so adaptiveWidgetSp is
        // given a positive multiplier.
        val fontScale = context.resources?.configuration?.fontScale?.takeIf { it > 0f } ?: 1f
        val hostPackage = context.packageName
        provideContent {
            // Both flows come from the coordinator, so they are null whenever it is. Checking all
            // three lets the compiler smart-cast them to non-null inside this branch.
            if (renderStateFlow != null && configFlow != null && coordinator != null) {
                // The clock and zone lambdas are remembered per coordinator, so recompositions
                // reuse the same function instances. Each call still asks the coordinator for a
                // fresh value, so relative times are recomputed on every recomposition.
                val nowProvider = remember(coordinator) { { coordinator.currentInstant() } }
                val zoneProvider = remember(coordinator) { { coordinator.currentZone() } }
                BabyLogQuickRecordWidgetSessionContent(
                    stateFlow = renderStateFlow,
                    configFlow = configFlow,
                    appWidgetId = appWidgetId,
                    now = nowProvider,
                    zone = zoneProvider,
                    fontScale = fontScale,
                    hostPackageName = hostPackage,
                )
            } else {
                // No runtime coordinator available: render a static signed-out widget
                BabyLogQuickRecordWidgetContent(
                    state = WidgetRenderState.SignedOut,
                    config = WidgetInstanceConfig(
                        appWidgetId = appWidgetId,
                        targetMode = WidgetTargetMode.FOLLOW_CURRENT,
                    ),
                    appWidgetId = appWidgetId,
                    now = Instant.now(),
                    zone = ZoneId.systemDefault(),
                    fontScale = fontScale,
                    hostPackageName = hostPackage,
                )
            }
        }
    }

    /**
     * Reference sizes in dp: small is 110×110, medium doubles the width to 220 at the same height,
     * and large is 250×260. The 220 dp medium width equals the width threshold that BoardRowView,
     * TogetherBoardRowView and BoardRowButtons use.
     */
    companion object {
        val SMALL_SIZE = DpSize(110.dp, 110.dp)
        val MEDIUM_SIZE = DpSize(220.dp, 110.dp)
        val LARGE_SIZE = DpSize(250.dp, 260.dp)
    }
}

// Collects the render state and config flows and renders the quick record widget.
@Composable
internal fun BabyLogQuickRecordWidgetSessionContent(
    stateFlow: StateFlow<WidgetRenderState>,
    configFlow: StateFlow<WidgetInstanceConfig>,
    appWidgetId: Int,
    now: () -> Instant = Instant::now,
    zone: () -> ZoneId = ZoneId::systemDefault,
    fontScale: Float = 1f,
    hostPackageName: String? = null,
) {
    // collectAsState subscribes inside the Glance composition. A new value on either flow
    // recomposes and re-renders the widget with the latest state and config pair.
    val state = stateFlow.collectAsState().value
    val config = configFlow.collectAsState().value
    // now() and zone() are evaluated during composition, so the clock text below is recomputed
    // whenever either flow emits.
    BabyLogQuickRecordWidgetContent(
        state = state,
        config = config,
        appWidgetId = appWidgetId,
        now = now(),
        zone = zone(),
        fontScale = fontScale,
        hostPackageName = hostPackageName,
    )
}

/**
 * Shell shared by the live path and the static path. It chooses the whole-widget tap action, draws
 * the rounded panel background, and hands the body the size class computed from the exact composed
 * size.
 */
@Composable
internal fun BabyLogQuickRecordWidgetContent(
    state: WidgetRenderState,
    config: WidgetInstanceConfig,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    fontScale: Float = 1f,
    hostPackageName: String? = null,
) {
    // The size class comes from LocalSize, which holds the host's real size because of the Exact
    // size mode. It decides between the small/medium card layouts and the LARGE_4X4 board.
    val sizeClass = quickRecordSizeClass(LocalSize.current)
    // An Inaccessible state sends taps to the configure activity with reconfigure parameters for
    // this widget id. Every other state opens MainActivity with the OPEN_HOME tap action.
    val surfaceAction = if (state == WidgetRenderState.Inaccessible) {
        actionStartActivity(
            BabyLogWidgetConfigureActivity::class.java,
            WidgetIntents.reconfigureParameters(appWidgetId),
        )
    } else {
        actionStartActivity<MainActivity>(
            WidgetIntents.tapParameters(appWidgetId, WidgetTapAction.OPEN_HOME),
        )
    }
    // The clickable on this outer Box covers the whole panel. Inner boxes with their own
    // clickable, such as the action buttons, launch their own intents when tapped.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(20.dp)
            .background(ImageProvider(R.drawable.widget_panel_background))
            .clickable(surfaceAction),
    ) {
        // The body covers every render state, so adding a state requires a branch there.
        BabyLogQuickRecordWidgetContent(state, fontScale, config, sizeClass, appWidgetId, now, zone, hostPackageName.orEmpty())
    }
}

/**
 * Pure mapping from one baby's snapshot to the texts and buttons of one card or board row. It
 * composes nothing, and both the small/medium cards and each large-board row go through it.
 * DETAILED privacy unlocks per-method times, amounts and today totals; any other mode keeps only
 * the snapshot's basic fields.
 */
internal fun resolveCardModel(
    kind: QuickRecordResolvedKind,
    isAutomaticMilk: Boolean,
    snapshot: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    sizeClass: QuickRecordSizeClass,
    now: Instant,
    zone: ZoneId,
): ResolvedCardModel {
    // quickRecord is the optional detailed summary. Where it is null, each value below falls back
    // to the basic snapshot fields or to null.
    val detail = snapshot.quickRecord
    // Only an explicit true counts, so a null summary means an ordinary diaper.
    val poopOnlyDiaper = detail?.diaperPoopOnly == true
    // The generic milk title is used only outside DETAILED mode; in DETAILED mode the kind keeps
    // its own label. Example: an automatic FORMULA slot with privacy not DETAILED gets the title
    // 喂奶 instead of the formula label.
    val autoWet = isAutomaticMilk && privacyMode != WidgetPrivacyMode.DETAILED
    // Sleep counts as ongoing only when the sleeping flag is set and a start time exists. A flag
    // without a start falls back to the last-wake display.
    val ongoingSleep = kind == QuickRecordResolvedKind.SLEEP &&
        snapshot.sleep.isSleeping && snapshot.sleep.ongoingStartAt != null
    // Per-method milk times need DETAILED mode and a summary. Otherwise all three milk kinds show
    // snapshot.lastMilk's time, whatever its method was.
    val at: Instant? =
        when (kind) {
            QuickRecordResolvedKind.FORMULA ->
                if (privacyMode == WidgetPrivacyMode.DETAILED && detail != null) {
                    detail.lastFormulaAt
                } else {
                    snapshot.lastMilk?.at
                }
            QuickRecordResolvedKind.BREAST_BOTTLE ->
                if (privacyMode == WidgetPrivacyMode.DETAILED && detail != null) {
                    detail.lastBreastBottleAt
                } else {
                    snapshot.lastMilk?.at
                }
            QuickRecordResolvedKind.NURSING -> {
                if (privacyMode == WidgetPrivacyMode.DETAILED && detail != null) {
                    detail.lastNursingAt
                } else {
                    snapshot.lastMilk?.at
                }
            }
            // Water, diaper and solid times come from the basic snapshot in every privacy mode.
            QuickRecordResolvedKind.WATER -> snapshot.lastWaterAt
            QuickRecordResolvedKind.DIAPER -> snapshot.lastDiaper?.at
            // Ongoing sleep shows when it started; otherwise the last wake time is used, which may
            // be null.
            QuickRecordResolvedKind.SLEEP ->
                if (ongoingSleep) snapshot.sleep.ongoingStartAt else snapshot.sleep.lastWakeAt
            QuickRecordResolvedKind.SOLID -> snapshot.lastSolidAt
        }
    // The clock stays null when there is no event, and the layouts then show a loading or
    // no-record placeholder instead of a time.
    val clock = at?.let { BabyLogStatusWidget.formatClock(it, now, zone) }

    // The generic milk title comes first, then the poop-only diaper title. Both cannot match at
    // once, since the first needs isAutomaticMilk and the second needs DIAPER.
    val typeTitle = when {
        autoWet -> "喂奶"
        kind == QuickRecordResolvedKind.DIAPER && poopOnlyDiaper -> "便便"
        else -> kind.label
    }

    // All milk kinds share one headline. For SLEEP, an ongoing sleep comes first, then 上次醒来 only
    // when a clock exists, else the bare label 睡眠, so the headline does not name a time that is
    // absent.
    val headline = when (kind) {
        QuickRecordResolvedKind.FORMULA,
        QuickRecordResolvedKind.BREAST_BOTTLE,
        QuickRecordResolvedKind.NURSING,
        -> "上次喂奶"
        QuickRecordResolvedKind.WATER -> "上次喝水"
        QuickRecordResolvedKind.DIAPER -> if (poopOnlyDiaper) "上次便便" else "上次尿布"
        QuickRecordResolvedKind.SLEEP ->
            if (ongoingSleep) "☾ 睡觉中" else if (clock != null) "上次醒来" else "睡眠"
        QuickRecordResolvedKind.SOLID -> "上次辅食"
    }
    // Inline details exist only in DETAILED mode. Each amount or duration of 0 or less becomes
    // null instead of a "0ml" text.
    val inlineDetail = if (privacyMode != WidgetPrivacyMode.DETAILED) {
        null
    } else {
        when (kind) {
            QuickRecordResolvedKind.FORMULA -> {
                // The summary's formula amount is preferred. Otherwise lastMilk is used only if
                // its feed type was formula, so a breast-milk amount never appears on a formula
                // card. Example: no summary and lastMilk FORMULA 120 gives "120ml"; lastMilk
                // BREAST gives null.
                val amount = detail?.lastFormulaAmountMl
                    ?: snapshot.lastMilk?.takeIf { it.feedType == WidgetMilkType.FORMULA }?.amountMl
                amount?.takeIf { it > 0 }?.let { "${it}ml" }
            }
            QuickRecordResolvedKind.BREAST_BOTTLE -> {
                // Same fallback rule as formula, restricted to a lastMilk of type BREAST.
                val amount = detail?.lastBreastBottleAmountMl
                    ?: snapshot.lastMilk?.takeIf { it.feedType == WidgetMilkType.BREAST }?.amountMl
                amount?.takeIf { it > 0 }?.let { "${it}ml" }
            }
            QuickRecordResolvedKind.NURSING -> {
                // Nursing uses minutes rather than millilitres, taken from lastMilk only when its
                // feed type was NURSING.
                val minutes = detail?.lastNursingMinutes
                    ?: snapshot.lastMilk?.takeIf { it.feedType == WidgetMilkType.NURSING }?.durationMinutes
                // compactMinutesText is the same formatter the today totals below use for nursing
                // and sleep.
                minutes?.takeIf { it > 0 }?.let { QuickRecordPolicy.compactMinutesText(it) }
            }
            // The water amount comes only from the summary; there is no lastMilk-style fallback
            // for water.
            QuickRecordResolvedKind.WATER -> detail?.lastWaterAmountMl?.takeIf { it > 0 }?.let { "${it}ml" }
            // A poop-only diaper already names its type in the title, so no inline type label is
            // added.
            QuickRecordResolvedKind.DIAPER -> if (poopOnlyDiaper) {
                null
            } else {
                snapshot.lastDiaper?.diaperType?.label
            }
            QuickRecordResolvedKind.SLEEP,
            QuickRecordResolvedKind.SOLID,
            -> null
        }
    }
    // Today's total is withheld outside DETAILED mode, without a summary, or when the summary is
    // marked todayIncomplete, so a partial day is not shown as a total.
    val today = if (privacyMode != WidgetPrivacyMode.DETAILED || detail == null || detail.todayIncomplete) {
        null
    } else {
        when (kind) {
            // Both bottle kinds show the same todayBottleMl value; zero or less hides the line.
            QuickRecordResolvedKind.FORMULA, QuickRecordResolvedKind.BREAST_BOTTLE ->
                detail.todayBottleMl.takeIf { it > 0 }?.let { "今日 ${it}ml" }
            QuickRecordResolvedKind.NURSING ->
                detail.todayNursingMinutes.takeIf { it > 0 }
                    ?.let { "今日 ${QuickRecordPolicy.compactMinutesText(it)}" }
            // The sleep total uses the same minutes formatter as nursing.
            QuickRecordResolvedKind.SLEEP ->
                detail.todaySleepMinutes.takeIf { it > 0 }
                    ?.let { "今日 ${QuickRecordPolicy.compactMinutesText(it)}" }
            // Solids are counted as occurrences, shown as a count followed by 次.
            QuickRecordResolvedKind.SOLID ->
                detail.todaySolidCount.takeIf { it > 0 }?.let { "今日 ${it}次" }
            QuickRecordResolvedKind.WATER, QuickRecordResolvedKind.DIAPER -> null
        }
    }

    // Button choice is left to QuickRecordPolicy. The poop-only, ongoing-sleep and automatic-milk
    // flags computed above are passed in, so the buttons agree with the title and headline.
    val buttons =
        QuickRecordPolicy.resolveButtons(
            kind = kind,
            sizeClass = sizeClass,
            canRecord = snapshot.canRecord,
            trackingFeeding = snapshot.trackingFeeding,
            trackingSleep = snapshot.trackingSleep,
            trackingDiaper = snapshot.trackingDiaper,
            diaperPoopOnly = poopOnlyDiaper,
            ongoingSleep = ongoingSleep,
            autoWetMilk = autoWet,
        )
    // statusLine carries the headline. eventAt keeps the raw instant next to its formatted
    // clockText.
    return ResolvedCardModel(
        kind = kind,
        typeTitle = typeTitle,
        statusLine = headline,
        eventAt = at,
        clockText = clock,
        isOngoingSleep = ongoingSleep,
        inlineDetail = inlineDetail,
        todayLine = today,
        buttons = buttons,
    )
}

/**
 * Single-baby card for the SMALL and MEDIUM size classes. It resolves which kind the card shows,
 * builds the card model, then stacks name and type title, headline, clock with inline detail, and
 * an optional stale or today line, with the action buttons pinned to the bottom.
 */
@Composable
internal fun SmallOrMediumQuickRecordLayout(
    snapshot: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    config: WidgetInstanceConfig,
    sizeClass: QuickRecordSizeClass,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?,
) {
    val detail = snapshot.quickRecord
    // Only the primary milk method is used here. It is picked from the 72-hour milk history and
    // the latest method; with no summary the history map is empty.
    val (milkMethod, _) = QuickRecordPolicy.resolveMilkMethods(
        milk72h = detail?.milk72h ?: emptyMap(),
        latestMilkType = detail?.latestMilkMethod,
    )
    // The configured card type is checked against what the baby tracks, the recent milk method and
    // the privacy mode. An AUTO card may therefore resolve to a specific milk kind or to another
    // category.
    val effectiveKind = QuickRecordPolicy.resolveCardKind(
        configured = config.cardType,
        trackingFeeding = snapshot.trackingFeeding,
        trackingSleep = snapshot.trackingSleep,
        trackingDiaper = snapshot.trackingDiaper,
        milkMethod = milkMethod,
        latestMilkType = detail?.latestMilkMethod,
        privacyMode = privacyMode,
    )
    // The generic milk title applies only when the user chose AUTO and the resolution landed on a
    // milk kind. A card configured for a specific kind keeps that kind's label.
    val autoWetMilk = config.cardType == QuickRecordCardType.AUTO && effectiveKind.isMilkFeeding
    val model = resolveCardModel(
        kind = effectiveKind,
        isAutomaticMilk = autoWetMilk,
        snapshot = snapshot,
        privacyMode = privacyMode,
        sizeClass = sizeClass,
        now = now,
        zone = zone,
    )
    val isMedium = sizeClass == QuickRecordSizeClass.MEDIUM_4X2
    // Staleness is not reported while the snapshot is NOT_LOADED, because the loading placeholder
    // covers that case. When both exist, the stale line takes the place of the today line.
    val stale = snapshot.loadState != WidgetSnapshotLoadState.NOT_LOADED && snapshot.isStale(now)
    val staleLine = if (stale) {
        "更新于 ${BabyLogStatusWidget.formatClock(snapshot.generatedAt, now, zone)}"
    } else {
        null
    }
    // Medium gets 14 dp of horizontal padding and small 12 dp.
    val horizontalPadding = if (isMedium) 14.dp else 12.dp
    val verticalPadding = 10.dp
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the weighted space and truncates to one line, so the type title at
            // the right keeps its full width.
            Text(
                text = snapshot.displayName,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(13f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The type title is colored by category through categoryStrongColor.
            Text(
                text = model.typeTitle,
                style = TextStyle(
                    color = categoryStrongColor(model.kind),
                    fontSize = adaptiveWidgetSp(11f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
        Spacer(GlanceModifier.height(2.dp))
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = model.statusLine,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(10.5f, fontScale),
                ),
                maxLines = 1,
            )
            // On medium, the secondary line sits at the right end of the headline row; on small it
            // moves below the clock row. The stale line wins over the today line and is drawn in
            // the tertiary color.
            if (isMedium) {
                (staleLine ?: model.todayLine)?.let { line ->
                    Text(
                        text = line,
                        style = TextStyle(
                            color = if (staleLine != null) WidgetPalette.tertiaryText else WidgetPalette.secondaryText,
                            fontSize = adaptiveWidgetSp(10.5f, fontScale),
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(GlanceModifier.height(2.dp))
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Placeholder chain when there is no clock: loading comes first; "还没有记录" appears only
            // when the snapshot is neither bounded14d nor EMPTY_14D; every other case shows
            // "14天内没有记录".
            val clockLine = model.clockText ?: when {
                snapshot.loadState == WidgetSnapshotLoadState.NOT_LOADED -> "加载中…"
                !snapshot.bounded14d && snapshot.loadState != WidgetSnapshotLoadState.EMPTY_14D -> "还没有记录"
                else -> "14天内没有记录"
            }
            // The clock is the largest text on the card: 20 sp base on medium, 18 sp on small,
            // before font scaling.
            Text(
                text = clockLine,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(if (isMedium) 20f else 18f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The inline detail follows the clock on the same row after a 6 dp gap and is skipped
            // when null.
            model.inlineDetail?.let { inline ->
                Spacer(GlanceModifier.width(6.dp))
                Text(
                    text = inline,
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(11f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
        }
        // Small-size placement of the stale-or-today line, with the same precedence and colors as
        // the medium branch above.
        if (!isMedium) {
            (staleLine ?: model.todayLine)?.let { line ->
                Text(
                    text = line,
                    style = TextStyle(
                        color = if (staleLine != null) WidgetPalette.tertiaryText else WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(10.5f, fontScale, 1.03f),
                    ),
                    maxLines = 1,
                )
            }
        }
        // The weighted spacer takes all remaining height, which pushes the button row to the
        // bottom edge.
        Spacer(GlanceModifier.defaultWeight())
        if (model.buttons.isNotEmpty()) {
            CardActionRow(model.buttons, appWidgetId, fontScale = fontScale)
        }
    }
}

/**
 * Large single-baby board: a header with the name and stale time, one row per resolved slot built
 * through resolveCardModel with LARGE_4X4, and an optional today summary bar at the bottom. All
 * rows share one height computed from the exact widget height.
 */
@Composable
internal fun LargeQuickRecordBoardLayout(
    snapshot: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    config: WidgetInstanceConfig,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?,
) {
    val detail = snapshot.quickRecord
    // Both the primary and the secondary milk method are kept, so the board can offer two milk
    // rows.
    val (milkMethod, secondaryMilkMethod) = QuickRecordPolicy.resolveMilkMethods(
        milk72h = detail?.milk72h ?: emptyMap(),
        latestMilkType = detail?.latestMilkMethod,
    )
    // normalizedBoardRows is the configured row list. resolveBoardSlots filters it using tracking
    // flags, milk methods, solid history, age and privacy, so the result can be shorter than
    // requested or empty.
    val requestedRows = config.normalizedBoardRows
    val slots = QuickRecordPolicy.resolveBoardSlots(
        rows = requestedRows,
        trackingFeeding = snapshot.trackingFeeding,
        trackingSleep = snapshot.trackingSleep,
        trackingDiaper = snapshot.trackingDiaper,
        milkMethod = milkMethod,
        secondaryMilkMethod = secondaryMilkMethod,
        latestMilkType = detail?.latestMilkMethod,
        hasSolidRecord = detail?.hasSolidRecord == true || snapshot.lastSolidAt != null,
        ageMonths = detail?.ageMonths,
        privacyMode = privacyMode,
    )
    // Today items come from the summary. An empty list hides the bar and leaves its height to the
    // rows.
    val todayItems = QuickRecordPolicy.resolveTodayItems(
        summary = detail,
        trackingFeeding = snapshot.trackingFeeding,
        trackingSleep = snapshot.trackingSleep,
        privacyMode = privacyMode,
    )

    // Row height depends on the widget height, the number of slots and whether the summary bar
    // needs space; every row gets the same value.
    val rowHeightDp = quickRecordBoardRowHeight(
        height = LocalSize.current.height.value,
        rows = slots.size,
        hasSummary = todayItems.isNotEmpty(),
    )
    // Same stale rule as the card: a NOT_LOADED snapshot is never reported as stale.
    val stale = snapshot.loadState != WidgetSnapshotLoadState.NOT_LOADED && snapshot.isStale(now)
    val staleText = if (stale) {
        "更新于 ${BabyLogStatusWidget.formatClock(snapshot.generatedAt, now, zone)}"
    } else {
        null
    }
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // Header row: the name takes the weighted space, and the stale time stays at the right
        // edge when present.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = snapshot.displayName,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(14f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            staleText?.let { line ->
                Text(
                    text = line,
                    style = TextStyle(
                        color = WidgetPalette.tertiaryText,
                        fontSize = adaptiveWidgetSp(9.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
        }
        // When no slot survives the filter, a centered message fills the row area instead.
        if (slots.isEmpty()) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无可显示的项目",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(12f, fontScale),
                    ),
                    maxLines = 2,
                )
            }
        } else {
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
            ) {
                // 4 dp gaps go between rows only, never above the first row.
                slots.forEachIndexed { index, slot ->
                    if (index > 0) {
                        Spacer(GlanceModifier.height(4.dp))
                    }
                    // Each row resolves its own card model. The generic milk title applies only
                    // when the slot is flagged automatic and its kind is a milk kind.
                    val model = resolveCardModel(
                        kind = slot.kind,
                        isAutomaticMilk = slot.isAutomaticMilk && slot.kind.isMilkFeeding,
                        snapshot = snapshot,
                        privacyMode = privacyMode,
                        sizeClass = QuickRecordSizeClass.LARGE_4X4,
                        now = now,
                        zone = zone,
                    )
                    // The row draws the model and falls back to the snapshot's load state for its
                    // placeholder text.
                    BoardRowView(
                        model = model,
                        snapshot = snapshot,
                        appWidgetId = appWidgetId,
                        now = now,
                        rowHeightDp = rowHeightDp,
                        fontScale = fontScale,
                        hostPackageName = hostPackageName,
                    )
                }
            }
        }
        // The summary bar follows the weighted row column, so it stays at the bottom of the board.
        if (todayItems.isNotEmpty()) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            ) {
                BoardTodaySummaryBar(items = todayItems, fontScale = fontScale)
            }
        }
    }
}

/**
 * One large-board row drawn from a card model: an optional category badge, a bold primary line
 * with an optional sub line, and the row buttons at the right.
 */
@Composable
internal fun BoardRowView(
    model: ResolvedCardModel,
    snapshot: WidgetSnapshot,
    appWidgetId: Int,
    now: Instant,
    rowHeightDp: Float,
    fontScale: Float,
    hostPackageName: String?,
) {
    // compactTime applies to rows with two or more buttons and a clock text longer than 8
    // characters. The clock then moves to the sub line so the primary line stays short. Example: 2
    // buttons and a 10-character clock give "title · detail" on top and the clock below.
    val compactTime = model.buttons.size > 1 && (model.clockText?.length ?: 0) > 8
    val primary = if (compactTime) {
        // Compact primary line: the title plus the inline detail when there is one, otherwise the
        // title alone.
        model.inlineDetail?.let { detail -> "${model.typeTitle} · $detail" } ?: model.typeTitle
    } else if (model.isOngoingSleep && model.clockText != null) {
        "${model.typeTitle} · ${model.clockText} 入睡"
    } else {
        // Default primary line: "title · clock", or the title alone when there is no event.
        model.clockText?.let { clock -> "${model.typeTitle} · $clock" } ?: model.typeTitle
    }
    // Sub-line precedence: an ongoing sleep shows no sub line; compact rows show the clock; other
    // rows with a clock show 上次醒来 for sleep and the inline detail for other kinds; rows without a
    // clock use the same loading and no-record placeholders as the card layout.
    val sub = when {
        model.isOngoingSleep -> null
        compactTime -> model.clockText
        model.clockText != null -> when (model.kind) {
            QuickRecordResolvedKind.SLEEP -> "上次醒来"
            else -> model.inlineDetail
        }
        snapshot.loadState == WidgetSnapshotLoadState.NOT_LOADED -> "加载中…"
        !snapshot.bounded14d && snapshot.loadState != WidgetSnapshotLoadState.EMPTY_14D -> "还没有记录"
        else -> "14天内没有记录"
    }
    // Every row is fixed to the shared rowHeightDp, so all board rows have equal height.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(rowHeightDp.dp)
            .cornerRadius(12.dp)
            .background(ImageProvider(R.drawable.widget_row_card_background))
            .padding(start = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The category badge is only shown when the widget is wide enough.
        val width = LocalSize.current.width
        // 220 dp is also the compact threshold in BoardRowButtons, so a narrow widget both hides
        // the badge and narrows the buttons.
        if (width.value >= 220f) {
            CategoryGlyphBadge(model.kind, fontScale = fontScale)
            Spacer(GlanceModifier.width(7.dp))
        }
        // The weighted text column takes the width left after the badge and buttons; its
        // single-line texts truncate instead of wrapping.
        Column(
            modifier = GlanceModifier.defaultWeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = primary,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(12.5f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The sub line is dropped when null, which leaves only the primary line centered
            // vertically.
            sub?.let { line ->
                Text(
                    text = line,
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(10.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
        }
        // Rows without buttons, for example when recording is not allowed, leave the text column
        // to fill the row.
        if (model.buttons.isNotEmpty()) {
            Spacer(GlanceModifier.width(4.dp))
            BoardRowButtons(
                rowHeightDp = rowHeightDp,
                buttons = model.buttons,
                appWidgetId = appWidgetId,
                fontScale = fontScale,
            )
        }
    }
}

/**
 * Today summary bar for the large board: a fixed bold label followed by all items on a single
 * line.
 */
@Composable
internal fun BoardTodaySummaryBar(items: List<QuickRecordTodayItem>, fontScale: Float) {
    // Items are joined as "label value" pairs separated by " · ". Example: items (A, 1) and (B, 2)
    // give "A 1 · B 2".
    val text = items.joinToString(" · ") { "${it.label} ${it.value}" }
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "今日",
            style = TextStyle(
                color = WidgetPalette.tertiaryText,
                fontSize = adaptiveWidgetSp(10.5f, fontScale, 1.03f),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Spacer(GlanceModifier.width(6.dp))
        // Text longer than 22 characters drops from a 10.5 to a 9.5 sp base so more of it fits on
        // one line.
        Text(
            text = text,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(if (text.length > 22) 9.5f else 10.5f, fontScale, 1.03f),
            ),
            maxLines = 1,
        )
    }
}

/**
 * Layout for the single-baby HiddenPrivacy state, which carries no times or amounts: only the
 * name, tracked categories, recording permission and diaper mode. Large size draws a titled row
 * for each slot that has buttons; other sizes draw the name and one button row.
 */
@Composable
internal fun HiddenPrivacyQuickRecordLayout(
    hidden: WidgetRenderState.HiddenPrivacy,
    config: WidgetInstanceConfig,
    sizeClass: QuickRecordSizeClass,
    appWidgetId: Int,
    fontScale: Float,
) {
    if (sizeClass == QuickRecordSizeClass.LARGE_4X4) {
        // Milk history, solid history and age are not passed, so the policy's other parameters
        // keep their declared defaults for this hidden board.
        val slots = QuickRecordPolicy.resolveBoardSlots(
            rows = config.normalizedBoardRows,
            trackingFeeding = hidden.trackingFeeding,
            trackingSleep = hidden.trackingSleep,
            trackingDiaper = hidden.trackingDiaper,
            privacyMode = WidgetPrivacyMode.HIDDEN,
        )
        // Slots whose kind yields no buttons are dropped, because a hidden row has no time to show
        // and would carry only a title.
        val rowButtons = slots.mapNotNull { slot ->
            val autoWetMilk = slot.isAutomaticMilk && slot.kind.isMilkFeeding
            // ongoingSleep is fixed to false because the hidden state has no sleep timing.
            val buttons =
                QuickRecordPolicy.resolveButtons(
                    kind = slot.kind,
                    sizeClass = QuickRecordSizeClass.LARGE_4X4,
                    canRecord = hidden.canRecord,
                    trackingFeeding = hidden.trackingFeeding,
                    trackingSleep = hidden.trackingSleep,
                    trackingDiaper = hidden.trackingDiaper,
                    diaperPoopOnly = hidden.diaperPoopOnly,
                    ongoingSleep = false,
                    autoWetMilk = autoWetMilk,
                )
            if (buttons.isEmpty()) {
                null
            } else {
                // Each kept row is (kind, title, buttons); the title follows the same
                // automatic-milk rule as resolveCardModel.
                Triple(slot.kind, if (autoWetMilk) "喂奶" else slot.kind.label, buttons)
            }
        }
        // Height is computed over the kept rows only, so the space of dropped slots goes to the
        // remaining rows.
        val rowHeightDp = quickRecordBoardRowHeight(LocalSize.current.height.value, rowButtons.size)
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The name header is followed by 6 dp of bottom padding before the rows.
            Text(
                text = hidden.displayName,
                modifier = GlanceModifier.padding(bottom = 6.dp),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(14f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
            ) {
                // The triple is destructured per row, and 4 dp gaps are placed between rows.
                rowButtons.forEachIndexed { index, (kind, title, buttons) ->
                    if (index > 0) {
                        Spacer(GlanceModifier.height(4.dp))
                    }
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .height(rowHeightDp.dp)
                            .cornerRadius(12.dp)
                            .background(ImageProvider(R.drawable.widget_row_card_background))
                            .padding(start = 8.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge is drawn on every hidden row, with no 220 dp width check as in
                        // BoardRowView.
                        CategoryGlyphBadge(kind, fontScale = fontScale)
                        Spacer(GlanceModifier.width(7.dp))
                        Text(
                            text = title,
                            modifier = GlanceModifier.defaultWeight(),
                            style = TextStyle(
                                color = WidgetPalette.primaryText,
                                fontSize = adaptiveWidgetSp(12.5f, fontScale),
                                fontWeight = FontWeight.Bold,
                            ),
                            maxLines = 1,
                        )
                        BoardRowButtons(
                            rowHeightDp = rowHeightDp,
                            buttons = buttons,
                            appWidgetId = appWidgetId,
                            fontScale = fontScale,
                        )
                    }
                }
            }
        }
        // This return ends the large branch so the small/medium card below is not also composed.
        return
    }
    // The small and medium hidden card resolves a single kind without any milk history.
    val effectiveKind = QuickRecordPolicy.resolveCardKind(
        configured = config.cardType,
        trackingFeeding = hidden.trackingFeeding,
        trackingSleep = hidden.trackingSleep,
        trackingDiaper = hidden.trackingDiaper,
        privacyMode = WidgetPrivacyMode.HIDDEN,
    )
    // Same rule as the detailed card: only an AUTO card landing on a milk kind gets the generic
    // milk title.
    val autoWetMilk = config.cardType == QuickRecordCardType.AUTO && effectiveKind.isMilkFeeding
    val buttons = QuickRecordPolicy.resolveButtons(
        kind = effectiveKind,
        sizeClass = sizeClass,
        canRecord = hidden.canRecord,
        trackingFeeding = hidden.trackingFeeding,
        trackingSleep = hidden.trackingSleep,
        trackingDiaper = hidden.trackingDiaper,
        diaperPoopOnly = hidden.diaperPoopOnly,
        ongoingSleep = false,
        autoWetMilk = autoWetMilk,
    )
    // Medium uses 14 dp of horizontal padding and small 12 dp; vertical padding is 12 dp here
    // versus 10 dp on the detailed card.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = if (sizeClass == QuickRecordSizeClass.MEDIUM_4X2) 14.dp else 12.dp, vertical = 12.dp),
    ) {
        Text(
            text = hidden.displayName,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(14f, fontScale),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Spacer(GlanceModifier.defaultWeight())
        // Without buttons the card shows only the name.
        if (buttons.isNotEmpty()) {
            CardActionRow(buttons, appWidgetId, fontScale = fontScale)
        }
    }
}

/**
 * Builds one baby's line inside a twin row: a shortened name, then a clock, the sleep start
 * followed by 入睡, the wake time followed by 醒来, or a none marker. For sleep, a non-null
 * ongoingStartAt is used on its own, without the isSleeping flag that resolveCardModel checks.
 */
private fun formatTogetherBabyClockLine(
    kind: QuickRecordResolvedKind,
    snapshot: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    now: Instant,
    zone: ZoneId,
): String {
    // shortButtonBabyName gives the name prefix used on every return path, with 宝宝 passed as the
    // fallback.
    val displayName = QuickRecordPolicy.shortButtonBabyName(snapshot.displayName, fallback = "宝宝")
    // Loading returns early, before any time lookup.
    if (snapshot.loadState == WidgetSnapshotLoadState.NOT_LOADED) {
        return "$displayName 加载中"
    }
    if (kind == QuickRecordResolvedKind.SLEEP) {
        // A sleep start time wins over the last wake time.
        snapshot.sleep.ongoingStartAt?.let { start ->
            return "$displayName ${BabyLogStatusWidget.formatClock(start, now, zone)} 入睡"
        }
        snapshot.sleep.lastWakeAt?.let { at ->
            return "$displayName ${BabyLogStatusWidget.formatClock(at, now, zone)} 醒来"
        }
        // Empty-state wording: bounded14d or EMPTY_14D gives "14天内无", anything else gives "暂无".
        // This test is the inverse of the card layout's "还没有记录" condition, so both layouts pick
        // the same case.
        return if (snapshot.bounded14d || snapshot.loadState == WidgetSnapshotLoadState.EMPTY_14D) {
            "$displayName 14天内无"
        } else {
            "$displayName 暂无"
        }
    }
    val detail = snapshot.quickRecord
    // Bottle kinds use the same DETAILED-only per-method lookup as resolveCardModel, while NURSING
    // reads lastMilk in every mode. The SLEEP branch only completes the when, since sleep has
    // already returned above.
    val at: Instant? =
        when (kind) {
            QuickRecordResolvedKind.FORMULA -> if (privacyMode == WidgetPrivacyMode.DETAILED && detail != null) {
                detail.lastFormulaAt
            } else {
                snapshot.lastMilk?.at
            }
            QuickRecordResolvedKind.BREAST_BOTTLE -> if (privacyMode == WidgetPrivacyMode.DETAILED && detail != null) {
                detail.lastBreastBottleAt
            } else {
                snapshot.lastMilk?.at
            }
            QuickRecordResolvedKind.NURSING -> snapshot.lastMilk?.at
            QuickRecordResolvedKind.WATER -> snapshot.lastWaterAt
            QuickRecordResolvedKind.DIAPER -> snapshot.lastDiaper?.at
            QuickRecordResolvedKind.SLEEP -> null
            QuickRecordResolvedKind.SOLID -> snapshot.lastSolidAt
        }
    // An event gives "name clock"; otherwise the same 14-day versus none-yet split as the sleep
    // branch.
    return if (at != null) {
        "$displayName ${BabyLogStatusWidget.formatClock(at, now, zone)}"
    } else if (snapshot.bounded14d || snapshot.loadState == WidgetSnapshotLoadState.EMPTY_14D) {
        "$displayName 14天内无"
    } else {
        "$displayName 暂无"
    }
}

/**
 * Twin counterpart of resolveCardModel: one row with a shared title, a clock line for each baby,
 * and buttons that can target either baby.
 */
internal fun resolveTogetherRowModel(
    kind: QuickRecordResolvedKind,
    isAutomaticMilk: Boolean,
    first: WidgetSnapshot,
    second: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    sizeClass: QuickRecordSizeClass,
    now: Instant,
    zone: ZoneId,
): TogetherResolvedRowModel {
    val firstDiaperPoopOnly = first.quickRecord?.diaperPoopOnly == true
    val secondDiaperPoopOnly = second.quickRecord?.diaperPoopOnly == true
    // The shared poop-only title applies if any baby that can record and tracks diapers is
    // poop-only, or, when neither can record, only if both are. Example: first can record, tracks
    // diapers and is poop-only gives true even if the second is not.
    val diaperPoopOnly = (
        first.canRecord && first.trackingDiaper && firstDiaperPoopOnly
    ) || (
        second.canRecord && second.trackingDiaper && secondDiaperPoopOnly
    ) || (
        !first.canRecord && !second.canRecord && firstDiaperPoopOnly && secondDiaperPoopOnly
    )
    // Same automatic-milk rule as the single-baby model: the generic milk title only outside
    // DETAILED mode.
    val autoWetMilk = isAutomaticMilk && privacyMode != WidgetPrivacyMode.DETAILED
    val typeTitle = when {
        autoWetMilk -> "喂奶"
        kind == QuickRecordResolvedKind.DIAPER && diaperPoopOnly -> "便便"
        else -> kind.label
    }
    // Each baby's ongoing sleep uses the flag-plus-start rule and is passed only to the button
    // policy.
    val firstSleepOngoing = first.sleep.isSleeping && first.sleep.ongoingStartAt != null
    val secondSleepOngoing = second.sleep.isSleeping && second.sleep.ongoingStartAt != null
    // The raw per-baby poop-only flags, not the combined one, go to the button policy, so each
    // baby's buttons can follow that baby's own diaper mode.
    return TogetherResolvedRowModel(
        kind = kind,
        typeTitle = typeTitle,
        firstClockLine = formatTogetherBabyClockLine(kind, first, privacyMode, now, zone),
        secondClockLine = formatTogetherBabyClockLine(kind, second, privacyMode, now, zone),
        buttons = QuickRecordPolicy.resolveTogetherButtons(
            kind = kind,
            sizeClass = sizeClass,
            firstDisplayName = first.displayName,
            secondDisplayName = second.displayName,
            firstCanRecord = first.canRecord,
            secondCanRecord = second.canRecord,
            firstTrackingFeeding = first.trackingFeeding,
            secondTrackingFeeding = second.trackingFeeding,
            firstTrackingSleep = first.trackingSleep,
            secondTrackingSleep = second.trackingSleep,
            firstTrackingDiaper = first.trackingDiaper,
            secondTrackingDiaper = second.trackingDiaper,
            firstDiaperPoopOnly = firstDiaperPoopOnly,
            secondDiaperPoopOnly = secondDiaperPoopOnly,
            firstSleepOngoing = firstSleepOngoing,
            secondSleepOngoing = secondSleepOngoing,
            autoWetMilk = autoWetMilk,
        ),
    )
}

/**
 * Twin small/medium card: a badge and the shared title on top, the two babies' clock lines stacked
 * below, an optional stale line, and the action buttons at the bottom.
 */
@Composable
internal fun TogetherSmallOrMediumQuickRecordLayout(
    content: WidgetRenderState.TogetherContent,
    config: WidgetInstanceConfig,
    sizeClass: QuickRecordSizeClass,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
) {
    val first = content.first
    val second = content.second
    val privacyMode = content.privacyMode
    // Bottle milk methods are resolved from both babies' summaries together with the privacy mode;
    // only the primary one is used here.
    val (milkMethod, _) = QuickRecordPolicy.resolveTogetherBottleMilkMethods(
        first.quickRecord,
        second.quickRecord,
        privacyMode,
    )
    // Tracking flags are OR-ed, so a category is shown if either baby tracks it.
    val effectiveKind = QuickRecordPolicy.resolveTogetherCardKind(
        configured = config.cardType,
        trackingFeeding = first.trackingFeeding || second.trackingFeeding,
        trackingSleep = first.trackingSleep || second.trackingSleep,
        trackingDiaper = first.trackingDiaper || second.trackingDiaper,
        milkMethod = milkMethod,
        privacyMode = privacyMode,
    )
    // Unlike the single-baby card, a NURSING configuration also gets the generic milk title here,
    // as long as the resolved kind is a milk kind.
    val autoWetMilk =
        (config.cardType == QuickRecordCardType.AUTO || config.cardType == QuickRecordCardType.NURSING) &&
            effectiveKind.isMilkFeeding
    val model = resolveTogetherRowModel(
        kind = effectiveKind,
        isAutomaticMilk = autoWetMilk,
        first = first,
        second = second,
        privacyMode = privacyMode,
        sizeClass = sizeClass,
        now = now,
        zone = zone,
    )
    val isMedium = sizeClass == QuickRecordSizeClass.MEDIUM_4X2
    // The card is stale if either loaded snapshot is stale. The time shown is the earlier of the
    // two generatedAt values.
    val stale = (first.loadState != WidgetSnapshotLoadState.NOT_LOADED && first.isStale(now)) ||
        (second.loadState != WidgetSnapshotLoadState.NOT_LOADED && second.isStale(now))
    val staleLine = if (stale) {
        "更新于 ${BabyLogStatusWidget.formatClock(minOf(first.generatedAt, second.generatedAt), now, zone)}"
    } else {
        null
    }
    // Small uses 11 dp of horizontal padding here versus 12 dp on the single-baby card; medium
    // uses 14 dp on both.
    val horizontalPadding = if (isMedium) 14.dp else 11.dp
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = 10.dp),
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CategoryGlyphBadge(model.kind, fontScale = fontScale)
            Spacer(GlanceModifier.width(6.dp))
            Text(
                text = model.typeTitle,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(if (isMedium) 14f else 13f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
        Spacer(GlanceModifier.height(4.dp))
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column stacks the first baby's line above the second's.
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text(
                    text = model.firstClockLine,
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(10.5f, fontScale),
                    ),
                    maxLines = 1,
                )
                Text(
                    text = model.secondClockLine,
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(10.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
            // On medium the stale line sits to the right of the two clock lines; twin cards have
            // no today line.
            if (isMedium && staleLine != null) {
                Text(
                    text = staleLine,
                    style = TextStyle(
                        color = WidgetPalette.tertiaryText,
                        fontSize = adaptiveWidgetSp(9.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
        }
        // On small the stale line drops below the clock lines.
        if (!isMedium && staleLine != null) {
            Text(
                text = staleLine,
                style = TextStyle(
                    color = WidgetPalette.tertiaryText,
                    fontSize = adaptiveWidgetSp(9.5f, fontScale, 1.02f),
                ),
                maxLines = 1,
            )
        }
        // The weighted spacer pushes the buttons to the bottom edge, as on the single-baby card.
        Spacer(GlanceModifier.defaultWeight())
        if (model.buttons.isNotEmpty()) {
            CardActionRow(model.buttons, appWidgetId, fontScale = fontScale)
        }
    }
}

/**
 * Twin large board: a header with both names and the stale time, then one row per slot built
 * through resolveTogetherRowModel. It has no today summary bar.
 */
@Composable
internal fun TogetherLargeQuickRecordBoardLayout(
    content: WidgetRenderState.TogetherContent,
    config: WidgetInstanceConfig,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
) {
    val first = content.first
    val second = content.second
    val privacyMode = content.privacyMode
    // Primary and secondary bottle methods are resolved across both babies and can yield two milk
    // rows.
    val (primaryMethod, secondaryMethod) = QuickRecordPolicy.resolveTogetherBottleMilkMethods(
        first.quickRecord,
        second.quickRecord,
        privacyMode,
    )
    // A solid row is eligible when either baby has the summary's solid flag or a last solid time.
    val hasSolidRecord =
        first.quickRecord?.hasSolidRecord == true ||
            second.quickRecord?.hasSolidRecord == true ||
            first.lastSolidAt != null || second.lastSolidAt != null
    // A baby without a known age counts as eligible for bottle milk.
    val firstBottleCapable = first.quickRecord?.ageMonths?.let { it >= 4 } ?: true
    // A known age under 4 months makes that baby ineligible, and the board offers bottle milk if
    // either baby is eligible. Example: ages 2 and 5 months give eligible; ages 2 and 3 give not
    // eligible.
    val secondBottleCapable = second.quickRecord?.ageMonths?.let { it >= 4 } ?: true
    val slots = QuickRecordPolicy.resolveTogetherBoardSlots(
        rows = config.normalizedBoardRows,
        trackingFeeding = first.trackingFeeding || second.trackingFeeding,
        trackingSleep = first.trackingSleep || second.trackingSleep,
        trackingDiaper = first.trackingDiaper || second.trackingDiaper,
        primaryMilkMethod = primaryMethod,
        secondaryMilkMethod = secondaryMethod,
        hasSolidRecord = hasSolidRecord,
        bottleMilkWidgetEligible = firstBottleCapable || secondBottleCapable,
        privacyMode = privacyMode,
    )
    // Row height is computed over the slots only, since no summary bar is drawn here.
    val rowHeightDp = quickRecordBoardRowHeight(LocalSize.current.height.value, slots.size)
    val stale = (first.loadState != WidgetSnapshotLoadState.NOT_LOADED && first.isStale(now)) ||
        (second.loadState != WidgetSnapshotLoadState.NOT_LOADED && second.isStale(now))
    val staleText = if (stale) {
        "更新于 ${BabyLogStatusWidget.formatClock(minOf(first.generatedAt, second.generatedAt), now, zone)}"
    } else {
        null
    }
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // Header row: both names joined with " · " on one truncated line, plus the stale time at
        // the right.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${content.first.displayName} · ${content.second.displayName}",
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(14f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            staleText?.let { line ->
                Text(
                    text = line,
                    style = TextStyle(
                        color = WidgetPalette.tertiaryText,
                        fontSize = adaptiveWidgetSp(9.5f, fontScale),
                    ),
                    maxLines = 1,
                )
            }
        }
        // With no slots, a centered message fills the row area, as on the single-baby board.
        if (slots.isEmpty()) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无可显示的项目",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(12f, fontScale),
                    ),
                    maxLines = 2,
                )
            }
        } else {
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
            ) {
                slots.forEachIndexed { index, slot ->
                    if (index > 0) {
                        Spacer(GlanceModifier.height(4.dp))
                    }
                    // Each slot gets its own twin row model at LARGE_4X4, with automatic milk
                    // limited to milk kinds.
                    val model = resolveTogetherRowModel(
                        kind = slot.kind,
                        isAutomaticMilk = slot.isAutomaticMilk && slot.kind.isMilkFeeding,
                        first = first,
                        second = second,
                        privacyMode = privacyMode,
                        sizeClass = QuickRecordSizeClass.LARGE_4X4,
                        now = now,
                        zone = zone,
                    )
                    TogetherBoardRowView(
                        model = model,
                        appWidgetId = appWidgetId,
                        rowHeightDp = rowHeightDp,
                        fontScale = fontScale,
                    )
                }
            }
        }
    }
}

/**
 * Twin board row: the first baby's line in bold on top, the second's below, and the buttons at the
 * right. When there are no buttons the type title takes that spot, so the row still names its
 * category.
 */
@Composable
internal fun TogetherBoardRowView(
    model: TogetherResolvedRowModel,
    appWidgetId: Int,
    rowHeightDp: Float,
    fontScale: Float,
) {
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(rowHeightDp.dp)
            .cornerRadius(12.dp)
            .background(ImageProvider(R.drawable.widget_row_card_background))
            .padding(start = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val width = LocalSize.current.width
        // Same 220 dp width rule as BoardRowView for showing the badge.
        if (width.value >= 220f) {
            CategoryGlyphBadge(model.kind, fontScale = fontScale)
            Spacer(GlanceModifier.width(7.dp))
        }
        Column(
            modifier = GlanceModifier.defaultWeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.Start,
        ) {
            // The first baby's line is bold in the primary color, and the second's is regular in
            // the secondary color.
            Text(
                text = model.firstClockLine,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(11.5f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            Text(
                text = model.secondClockLine,
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(11.5f, fontScale),
                ),
                maxLines = 1,
            )
        }
        if (model.buttons.isNotEmpty()) {
            Spacer(GlanceModifier.width(4.dp))
            BoardRowButtons(
                rowHeightDp = rowHeightDp,
                buttons = model.buttons,
                appWidgetId = appWidgetId,
                fontScale = fontScale,
            )
        } else {
            Text(
                text = model.typeTitle,
                style = TextStyle(
                    color = WidgetPalette.tertiaryText,
                    fontSize = adaptiveWidgetSp(10.5f, fontScale, 1.02f),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
    }
}

/**
 * Twin version of the hidden-privacy layout. It mirrors HiddenPrivacyQuickRecordLayout but uses
 * each baby's flags and the pair title as its header.
 */
@Composable
internal fun TogetherHiddenPrivacyQuickRecordLayout(
    hidden: WidgetRenderState.TogetherHiddenPrivacy,
    config: WidgetInstanceConfig,
    sizeClass: QuickRecordSizeClass,
    appWidgetId: Int,
    fontScale: Float,
) {
    if (sizeClass == QuickRecordSizeClass.LARGE_4X4) {
        // Tracking flags are OR-ed across both babies, as on the detailed twin board.
        val slots = QuickRecordPolicy.resolveTogetherBoardSlots(
            rows = config.normalizedBoardRows,
            trackingFeeding = hidden.firstTrackingFeeding || hidden.secondTrackingFeeding,
            trackingSleep = hidden.firstTrackingSleep || hidden.secondTrackingSleep,
            trackingDiaper = hidden.firstTrackingDiaper || hidden.secondTrackingDiaper,
            privacyMode = WidgetPrivacyMode.HIDDEN,
        )
        // Both babies' sleep is marked not ongoing because hidden state has no sleep timing, and
        // slots without buttons are dropped.
        val rowButtons = slots.mapNotNull { slot ->
            val autoWetMilk = slot.isAutomaticMilk && slot.kind.isMilkFeeding
            val buttons = QuickRecordPolicy.resolveTogetherButtons(
                kind = slot.kind,
                sizeClass = QuickRecordSizeClass.LARGE_4X4,
                firstDisplayName = hidden.firstDisplayName,
                secondDisplayName = hidden.secondDisplayName,
                firstCanRecord = hidden.firstCanRecord,
                secondCanRecord = hidden.secondCanRecord,
                firstTrackingFeeding = hidden.firstTrackingFeeding,
                secondTrackingFeeding = hidden.secondTrackingFeeding,
                firstTrackingSleep = hidden.firstTrackingSleep,
                secondTrackingSleep = hidden.secondTrackingSleep,
                firstTrackingDiaper = hidden.firstTrackingDiaper,
                secondTrackingDiaper = hidden.secondTrackingDiaper,
                firstDiaperPoopOnly = hidden.firstDiaperPoopOnly,
                secondDiaperPoopOnly = hidden.secondDiaperPoopOnly,
                firstSleepOngoing = false,
                secondSleepOngoing = false,
                autoWetMilk = autoWetMilk,
            )
            if (buttons.isEmpty()) null else Triple(slot.kind, if (autoWetMilk) "喂奶" else slot.kind.label, buttons)
        }
        // Row height is computed over the kept rows only.
        val rowHeightDp = quickRecordBoardRowHeight(LocalSize.current.height.value, rowButtons.size)
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text(
                text = hidden.pairTitle,
                modifier = GlanceModifier.padding(bottom = 6.dp),
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(14f, fontScale),
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
            ) {
                rowButtons.forEachIndexed { index, (kind, title, buttons) ->
                    if (index > 0) {
                        Spacer(GlanceModifier.height(4.dp))
                    }
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .height(rowHeightDp.dp)
                            .cornerRadius(12.dp)
                            .background(ImageProvider(R.drawable.widget_row_card_background))
                            .padding(start = 8.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CategoryGlyphBadge(kind, fontScale = fontScale)
                        Spacer(GlanceModifier.width(7.dp))
                        Text(
                            text = title,
                            modifier = GlanceModifier.defaultWeight(),
                            style = TextStyle(
                                color = WidgetPalette.primaryText,
                                fontSize = adaptiveWidgetSp(12.5f, fontScale),
                                fontWeight = FontWeight.Bold,
                            ),
                            maxLines = 1,
                        )
                        BoardRowButtons(
                            rowHeightDp = rowHeightDp,
                            buttons = buttons,
                            appWidgetId = appWidgetId,
                            fontScale = fontScale,
                        )
                    }
                }
            }
        }
        return
    }
    // Small and medium hidden twin cards resolve one kind from the OR-ed tracking flags.
    val effectiveKind = QuickRecordPolicy.resolveTogetherCardKind(
        configured = config.cardType,
        trackingFeeding = hidden.firstTrackingFeeding || hidden.secondTrackingFeeding,
        trackingSleep = hidden.firstTrackingSleep || hidden.secondTrackingSleep,
        trackingDiaper = hidden.firstTrackingDiaper || hidden.secondTrackingDiaper,
        privacyMode = WidgetPrivacyMode.HIDDEN,
    )
    // As on the detailed twin card, NURSING as well as AUTO can get the generic milk title.
    val autoWetMilk =
        (config.cardType == QuickRecordCardType.AUTO || config.cardType == QuickRecordCardType.NURSING) &&
            effectiveKind.isMilkFeeding
    val buttons = QuickRecordPolicy.resolveTogetherButtons(
        kind = effectiveKind,
        sizeClass = sizeClass,
        firstDisplayName = hidden.firstDisplayName,
        secondDisplayName = hidden.secondDisplayName,
        firstCanRecord = hidden.firstCanRecord,
        secondCanRecord = hidden.secondCanRecord,
        firstTrackingFeeding = hidden.firstTrackingFeeding,
        secondTrackingFeeding = hidden.secondTrackingFeeding,
        firstTrackingSleep = hidden.firstTrackingSleep,
        secondTrackingSleep = hidden.secondTrackingSleep,
        firstTrackingDiaper = hidden.firstTrackingDiaper,
        secondTrackingDiaper = hidden.secondTrackingDiaper,
        firstDiaperPoopOnly = hidden.firstDiaperPoopOnly,
        secondDiaperPoopOnly = hidden.secondDiaperPoopOnly,
        firstSleepOngoing = false,
        secondSleepOngoing = false,
        autoWetMilk = autoWetMilk,
    )
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = if (sizeClass == QuickRecordSizeClass.MEDIUM_4X2) 14.dp else 11.dp, vertical = 12.dp),
    ) {
        // On small, pair titles longer than 6 characters drop from a 14 to a 12 sp base so they
        // fit one line.
        Text(
            text = hidden.pairTitle,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(
                    if (sizeClass == QuickRecordSizeClass.SMALL_2X2 && hidden.pairTitle.length > 6) 12f else 14f,
                    fontScale,
                ),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Spacer(GlanceModifier.defaultWeight())
        if (buttons.isNotEmpty()) {
            CardActionRow(buttons, appWidgetId, fontScale = fontScale)
        }
    }
}

/**
 * Equal-width card buttons: each is weighted equally, 48 dp tall and 6 dp apart. Primary specs use
 * the accent background and on-accent text. Each button launches MainActivity with tap parameters
 * that carry the spec's action and this widget id.
 */
@Composable
private fun CardActionRow(
    buttons: List<QuickRecordButtonSpec>,
    appWidgetId: Int,
    fontScale: Float,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        buttons.forEachIndexed { index, spec ->
            if (index > 0) {
                Spacer(GlanceModifier.width(6.dp))
            }
            // Primary versus secondary only changes the background drawable and the text color.
            val background = if (spec.primary) {
                R.drawable.widget_button_primary_background
            } else {
                R.drawable.widget_button_secondary_background
            }
            val textColor = if (spec.primary) WidgetPalette.brandOnAccent else WidgetPalette.primaryText
            Box(
                modifier = GlanceModifier
                    .defaultWeight()
                    .height(48.dp)
                    .cornerRadius(14.dp)
                    .background(ImageProvider(background))
                    .semantics {
                        // The test tag and content description come from the spec, so UI tests and
                        // accessibility services can tell the buttons apart.
                        testTag = "widget-quick-action-${spec.tagSuffix}"
                        contentDescription = spec.label
                    }
                    .clickable(
                        actionStartActivity<MainActivity>(
                            WidgetIntents.tapParameters(appWidgetId, spec.action),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = spec.label,
                    style = TextStyle(
                        color = textColor,
                        fontSize = adaptiveWidgetSp(11f, fontScale),
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Fixed-width buttons for board rows. Their height is rowHeightDp capped at 48 dp, and their width
 * follows the widget width, the number of buttons and the label length.
 */
@Composable
internal fun BoardRowButtons(
    rowHeightDp: Float,
    buttons: List<QuickRecordButtonSpec>,
    appWidgetId: Int,
    fontScale: Float,
) {
    val widgetWidthDp = LocalSize.current.width
    // The same 220 dp threshold hides the row badge, so narrow boards get both changes together.
    val compactHorizontal = widgetWidthDp.value < 220f
    Row(
        modifier = GlanceModifier.fillMaxHeight(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        buttons.forEachIndexed { index, spec ->
            if (index > 0) {
                Spacer(GlanceModifier.width(4.dp))
            }
            val background = if (spec.primary) {
                R.drawable.widget_row_button_primary_background
            } else {
                R.drawable.widget_row_button_secondary_background
            }
            val textColor = if (spec.primary) WidgetPalette.brandOnAccent else WidgetPalette.primaryText
            // Narrow widgets use 34, 48 or 64 dp for 3+, 2 or 1 buttons. Wide widgets use 46 dp
            // for 3+, 52 or 68 dp for 2 depending on a 5+ character label, and 60, 72 or 84 dp for
            // one button by label length. Example: wide, one button with a 6-character label gives
            // 84 dp.
            val width = when {
                compactHorizontal && buttons.size >= 3 -> 34.dp
                compactHorizontal && buttons.size == 2 -> 48.dp
                compactHorizontal -> 64.dp
                buttons.size >= 3 -> 46.dp
                buttons.size == 2 -> if (spec.label.length >= 5) 68.dp else 52.dp
                spec.label.length >= 6 -> 84.dp
                spec.label.length >= 5 -> 72.dp
                else -> 60.dp
            }
            // Height is min(rowHeightDp, 48): 40 dp rows give 40 dp buttons, while 60 dp rows stop
            // at 48 dp.
            Box(
                modifier = GlanceModifier
                    .width(width)
                    .height(minOf(rowHeightDp, 48f).dp)
                    .background(ImageProvider(background))
                    .semantics {
                        testTag = "widget-board-action-${spec.tagSuffix}"
                        contentDescription = spec.label
                    }
                    .clickable(
                        actionStartActivity<MainActivity>(
                            WidgetIntents.tapParameters(appWidgetId, spec.action),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Labels of 5 or more characters use a 10 sp base instead of 11 to fit the fixed
                // widths.
                Text(
                    text = spec.label,
                    style = TextStyle(
                        color = textColor,
                        fontSize = adaptiveWidgetSp(if (spec.label.length >= 5) 10f else 11f, fontScale),
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A 26 dp rounded badge holding one glyph per category. All three milk kinds share the feed
 * drawable and color; formula and breast bottle share a glyph, and nursing has its own.
 */
@Composable
internal fun CategoryGlyphBadge(kind: QuickRecordResolvedKind, fontScale: Float) {
    val glyph = when (kind) {
        QuickRecordResolvedKind.FORMULA, QuickRecordResolvedKind.BREAST_BOTTLE -> "奶"
        QuickRecordResolvedKind.NURSING -> "喂"
        QuickRecordResolvedKind.WATER -> "水"
        QuickRecordResolvedKind.DIAPER -> "尿"
        QuickRecordResolvedKind.SLEEP -> "☾"
        QuickRecordResolvedKind.SOLID -> "辅"
    }
    Box(
        modifier = GlanceModifier
            .width(26.dp)
            .height(26.dp)
            .cornerRadius(8.dp)
            .background(ImageProvider(categoryBadgeDrawable(kind))),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph,
            style = TextStyle(
                color = categoryStrongColor(kind),
                fontSize = adaptiveWidgetSp(11f, fontScale, 1.02f),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

/**
 * Centered two-part message card: a one-line header in the secondary color above a bold message of
 * up to three lines.
 */
@Composable
internal fun QuickRecordMessageCard(
    header: String,
    message: String,
    fontScale: Float,
) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = header,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(13f, fontScale),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Spacer(GlanceModifier.height(6.dp))
        Text(
            text = message,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(15f, fontScale),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 3,
        )
    }
}

/**
 * Strong category color used for type titles and badge glyphs, with all milk kinds sharing
 * feedStrong. The when has no else branch, so a new kind stops compiling until it is mapped here.
 */
internal fun categoryStrongColor(kind: QuickRecordResolvedKind): ColorProvider =
    when (kind) {
        QuickRecordResolvedKind.FORMULA,
        QuickRecordResolvedKind.BREAST_BOTTLE,
        QuickRecordResolvedKind.NURSING,
        -> WidgetPalette.feedStrong
        QuickRecordResolvedKind.WATER -> WidgetPalette.waterStrong
        QuickRecordResolvedKind.DIAPER -> WidgetPalette.diaperStrong
        QuickRecordResolvedKind.SLEEP -> WidgetPalette.sleepStrong
        QuickRecordResolvedKind.SOLID -> WidgetPalette.solidStrong
    }

/** The soft tint of the kind's category, behind its row. */
internal fun categoryLightBackground(kind: QuickRecordResolvedKind): ColorProvider =
    when (kind) {
        QuickRecordResolvedKind.FORMULA,
        QuickRecordResolvedKind.BREAST_BOTTLE,
        QuickRecordResolvedKind.NURSING,
        -> WidgetPalette.feedSoft
        QuickRecordResolvedKind.WATER -> WidgetPalette.waterSoft
        QuickRecordResolvedKind.DIAPER -> WidgetPalette.diaperSoft
        QuickRecordResolvedKind.SLEEP -> WidgetPalette.sleepSoft
        QuickRecordResolvedKind.SOLID -> WidgetPalette.solidSoft
    }

/**
 * Resource id of the badge background, grouped the same way as the colors: one feed drawable for
 * all milk kinds.
 */
private fun categoryBadgeDrawable(kind: QuickRecordResolvedKind): Int =
    when (kind) {
        QuickRecordResolvedKind.FORMULA,
        QuickRecordResolvedKind.BREAST_BOTTLE,
        QuickRecordResolvedKind.NURSING,
        -> R.drawable.widget_badge_feed_background
        QuickRecordResolvedKind.WATER -> R.drawable.widget_badge_water_background
        QuickRecordResolvedKind.DIAPER -> R.drawable.widget_badge_diaper_background
        QuickRecordResolvedKind.SLEEP -> R.drawable.widget_badge_sleep_background
        QuickRecordResolvedKind.SOLID -> R.drawable.widget_badge_solid_background
    }
