/*
 * Renders the Glance status widget from a WidgetRenderState stream supplied by the application's
 * widget coordinator, or a static signed-out view when the application context offers no
 * coordinator. provideGlance resolves the widget id, font scale and package name once, then the
 * session composable collects the state and re-reads the clock and zone on each recomposition. The
 * content composable chooses the panel's tap target and hands off to the body, while the layout
 * composables below draw the small, medium and two-snapshot variants from WidgetSnapshot data.
 * Text sizes go through adaptiveWidgetSp, and clock strings come from formatClock, whose string
 * length also drives several size and stacking choices.
 */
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
import android.os.SystemClock
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.ButtonDefaults
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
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
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.briteto.babylog.MainActivity
import com.briteto.babylog.R
import com.briteto.babylog.widget.BabyLogStatusWidget.Companion.formatClock
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point for the status widget.
 * SizeMode.Exact gives the shared content the host's exact size so it can
 * select the small (1x1) or medium (2x1) layout.
 */
class BabyLogStatusWidget : GlanceAppWidget() {
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Falls back to id 1 when the lookup throws or yields zero or a negative number, so the
        // coordinator and the intent parameters below always receive a positive id.
        val appWidgetId = runCatching { GlanceAppWidgetManager(context).getAppWidgetId(id) }
            .getOrDefault(1)
            .takeIf { it > 0 }
            ?: 1
        // Null when the application context does not implement WidgetRuntimeOwner; renderState is
        // then null as well and the static signed-out branch is composed.
        val coordinator = (context.applicationContext as? WidgetRuntimeOwner)
            ?.widgetCoordinator
        val renderState = coordinator?.renderStateFlow(appWidgetId)
        // Read once before composition, with a missing, zero or negative scale replaced by 1; the
        // composables below keep using this captured value.
        val initialFontScale = context.resources?.configuration?.fontScale
            ?.takeIf { it > 0f }
            ?: 1f
        // Handed down to SleepChronometerView, which builds RemoteViews under this package name; a
        // null or blank name would make it fall back to static text.
        val hostPackage = context.packageName
        provideContent {
            // Both values are checked so the lambdas below can call coordinator without a null
            // check; a non-null state flow alone does not prove that to the compiler.
            if (renderState != null && coordinator != null) {
                BabyLogStatusWidgetSessionContent(
                    stateFlow = renderState,
                    appWidgetId = appWidgetId,
                    now = { coordinator.currentInstant() },
                    zone = { coordinator.currentZone() },
                    fontScale = initialFontScale,
                    hostPackageName = hostPackage
                )
            } else {
                // No state flow drives this branch, so Instant.now() and the system zone are only
                // read when it composes.
                BabyLogStatusWidgetContent(
                    state = WidgetRenderState.SignedOut,
                    appWidgetId = appWidgetId,
                    now = Instant.now(),
                    zone = ZoneId.systemDefault(),
                    fontScale = initialFontScale,
                    hostPackageName = hostPackage
                )
            }
        }
    }

    companion object {
        val SMALL_SIZE = DpSize(110.dp, 110.dp)
        val MEDIUM_SIZE = DpSize(220.dp, 110.dp)

        /**
         * A 24-hour pattern with zero-padded hours and minutes, so the clock part is always five
         * characters; several layouts below pick font sizes from the resulting string length.
         */
        private val CLOCK_FORMATTER = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * Compares calendar dates in the given zone, not elapsed hours. At now 00:10, an instant
         * of 23:50 the previous evening yields the yesterday form '昨天 23:50' (8 characters),
         * though only 20 minutes passed. Today yields just '07:30' (5 characters). Any other date,
         * including future ones, yields unpadded month and day numbers before the clock, e.g.
         * '3月5日 07:30' (10) or '12月31日 07:30' (12).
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

@Composable
fun BabyLogStatusWidgetSessionContent(
    stateFlow: StateFlow<WidgetRenderState>,
    appWidgetId: Int,
    now: () -> Instant = Instant::now,
    zone: () -> ZoneId = ZoneId::systemDefault,
    fontScale: Float = 1f,
    hostPackageName: String? = null
) {
    // collectAsState recomposes on every emission, and now() and zone() are called again during
    // each recomposition. The times shown are therefore as of the latest recomposition and do not
    // advance by themselves.
    val state by stateFlow.collectAsState()
    BabyLogStatusWidgetContent(
        state = state,
        appWidgetId = appWidgetId,
        now = now(),
        zone = zone(),
        fontScale = fontScale,
        hostPackageName = hostPackageName
    )
}

/**
 * Returns an sp value that Android multiplies by fontScale when rendering. At scale 1 it renders
 * at baseDp, below 1 it shrinks proportionally, and above 1 it grows by at most maxGrowth.
 * Example: baseDp 13 at fontScale 1.3 gives targetSp 13 × 1.08 = 14.04 and returns 14.04 / 1.3 =
 * 10.8 sp, which renders as 14.04. At fontScale 0.85 it returns 13 sp, which renders as 11.05.
 */
internal fun adaptiveWidgetSp(baseDp: Float, fontScale: Float, maxGrowth: Float = 1.08f): TextUnit {
    // NaN, infinite, zero and negative scales count as 1, which also keeps the division below from
    // dividing by zero or by a negative number.
    val safeScale = fontScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    // Translate fontScale to dp so the "actual rendered sp" equals the target exactly.
    val targetSp = if (safeScale <= 1f) baseDp * safeScale else baseDp * safeScale.coerceAtMost(maxGrowth)
    return (targetSp / safeScale).sp
}

@Composable
fun BabyLogStatusWidgetContent(
    state: WidgetRenderState,
    appWidgetId: Int,
    now: Instant,
    zone: ZoneId,
    fontScale: Float = 1f,
    hostPackageName: String? = null
) {
    // Because the size mode is Exact, this is the size the host currently allots to this instance,
    // and it is what decides the wide or narrow layout.
    val size = LocalSize.current
    val wideLayout = usesWideWidgetLayout(size)
    // An Inaccessible state reopens the configure activity for this widget id; every other state
    // opens the home screen. Buttons inside the medium layout carry their own actions apart from
    // this whole-panel click.
    val action = if (state == WidgetRenderState.Inaccessible) {
        actionStartActivity<BabyLogWidgetConfigureActivity>(
            WidgetIntents.reconfigureParameters(appWidgetId)
        )
    } else {
        actionStartActivity<MainActivity>(
            WidgetIntents.tapParameters(appWidgetId, WidgetTapAction.OPEN_HOME)
        )
    }

    // The body is built from the state, layout flag, clock, zone, host name and id, and its return
    // value is invoked immediately inside this Box; a null host package name reaches it as an
    // empty string.
    Box(
        modifier = GlanceModifier.fillMaxSize()
            .cornerRadius(20.dp)
            .background(ImageProvider(R.drawable.widget_panel_background))
            .clickable(action)
    ) {
        // The body covers every state, so a new WidgetRenderState variant needs its own branch
        // there.
        BabyLogStatusWidgetContentBody(state, fontScale, wideLayout, now, zone, hostPackageName.orEmpty(), appWidgetId)()
    }
}

/**
 * Vertically centred two-part message: a one-line bold title in secondary colour above a subtitle
 * of up to three lines at the larger 15 base size.
 */
@Composable
internal fun MessageWidgetCard(title: String, subtitle: String, fontScale: Float) {
    Column(
        modifier = GlanceModifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(13f, fontScale),
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        Spacer(GlanceModifier.height(6.dp))
        Text(
            subtitle,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(15f, fontScale),
                fontWeight = FontWeight.Medium
            ),
            maxLines = 3
        )
    }
}

/**
 * Single-snapshot small layout: name at the top, a load-state message or the compact care hero in
 * the middle, and an optional footer combining the sleep detail with the staleness note.
 */
@Composable
internal fun SmallStatusWidgetLayout(
    snapshot: WidgetSnapshot,
    privacyMode: WidgetPrivacyMode,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?
) {
    // Evaluated once against the frame's now; a stale snapshot adds the 'updated at' text to the
    // footer.
    val stale = snapshot.isStale(now)
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(
            text = snapshot.displayName,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(13f, fontScale),
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        // This weighted spacer and the one after the status share the leftover height equally,
        // keeping the status centred between the name and the footer.
        Spacer(GlanceModifier.defaultWeight())
        // One branch per load state listed. Only READY shows the care hero; the others show one
        // grey message each. The longer 14-day text uses a slightly smaller 14.5 base.
        when (snapshot.loadState) {
            WidgetSnapshotLoadState.NOT_LOADED -> {
                Text(
                    text = "未加载",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(15f, fontScale),
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            WidgetSnapshotLoadState.EMPTY -> {
                Text(
                    text = "还没有记录",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(15f, fontScale),
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            WidgetSnapshotLoadState.EMPTY_14D -> {
                Text(
                    text = "14天内没有记录",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(14.5f, fontScale),
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            // compact = true selects PrimaryCareHero's smaller clock sizes and its stricter rule
            // for stacking the clock and detail.
            WidgetSnapshotLoadState.READY -> {
                PrimaryCareHero(
                    snapshot, privacyMode, now, zone, fontScale,
                    compact = true, hostPackageName = hostPackageName
                )
            }
        }
        Spacer(GlanceModifier.defaultWeight())
        val ongoingAt = snapshot.sleep.ongoingStartAt
        val lastWakeAt = snapshot.sleep.lastWakeAt
        // Only a READY snapshot gets a sleep detail. An ongoing sleep takes priority over the last
        // wake time, and with neither one the detail is left out.
        val detailRaw = if (snapshot.loadState == WidgetSnapshotLoadState.READY) {
            if (ongoingAt != null) "${formatClock(ongoingAt, now, zone)} 入睡"
            else if (lastWakeAt != null) "${formatClock(lastWakeAt, now, zone)} 醒来"
            else null
        } else null
        // Uses the snapshot's generation time, so the footer tells when the data was produced, not
        // when the widget was drawn.
        val staleRaw = if (stale)
            "更新于 ${formatClock(snapshot.generatedAt, now, zone)}" else null
        if (detailRaw != null || staleRaw != null) {
            // Stack the two lines when both are present and either is long or the font is large.
            val stacked = detailRaw != null && staleRaw != null &&
                (detailRaw.length > 8 || staleRaw.length > 9 || fontScale > 1.15f)
            // With today's clocks, the detail is 8 characters ('07:30 入睡') and the footer 9 ('更新于
            // 07:30'). These share one row unless fontScale exceeds 1.15. A yesterday detail such
            // as '昨天 07:30 入睡' has 11 characters and forces the stacked form.
            if (stacked) {
                // When stacked, the detail line has the full width and gets a 13 base size instead
                // of the row's 12.
                Column(modifier = GlanceModifier.fillMaxWidth()) {
                    if (detailRaw != null) {
                        Text(
                            text = detailRaw,
                            style = TextStyle(
                                color = WidgetPalette.primaryText,
                                fontSize = adaptiveWidgetSp(13f, fontScale),
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1
                        )
                    }
                    if (staleRaw != null) {
                        Text(
                            text = staleRaw,
                            style = TextStyle(
                                color = WidgetPalette.secondaryText,
                                fontSize = adaptiveWidgetSp(11f, fontScale)
                            ),
                            maxLines = 1
                        )
                    }
                }
            } else {
                // Used when only one line exists, or both are short at a normal scale; the 6 dp
                // gap is added only when both texts are present.
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (detailRaw != null) {
                        Text(
                            text = detailRaw,
                            style = TextStyle(
                                color = WidgetPalette.primaryText,
                                fontSize = adaptiveWidgetSp(12f, fontScale),
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1
                        )
                    }
                    if (detailRaw != null && staleRaw != null) Spacer(GlanceModifier.width(6.dp))
                    if (staleRaw != null) {
                        Text(
                            text = staleRaw,
                            style = TextStyle(
                                color = WidgetPalette.secondaryText,
                                fontSize = adaptiveWidgetSp(11f, fontScale)
                            ),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single-snapshot medium layout: an info column with the care hero and bottom clock cells, plus an
 * optional column of feeding and sleep buttons on the right.
 */
@Composable
internal fun MediumStatusWidgetLayout(
    snapshot: WidgetSnapshot,
    mode: WidgetPrivacyMode,
    appWidgetId: Int,
    instant: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?
) {
    // Evaluated against the frame's instant; a stale snapshot adds the 'updated at' cell to the
    // bottom row.
    val stale = snapshot.isStale(instant)

    // Each button needs canRecord plus the matching tracking flag. When neither button qualifies,
    // the right column is not drawn and the end padding widens from 8 to 14 dp.
    val showFeedingEntry = snapshot.canRecord && snapshot.trackingFeeding
    val showSleepEntry = snapshot.canRecord && snapshot.trackingSleep
    val hasAnyEntry = showFeedingEntry || showSleepEntry
    // Info column on the left, optional action buttons on the right.
    Row(
        modifier = GlanceModifier.fillMaxSize()
            .padding(
                start = 14.dp,
                top = 6.dp,
                end = if (hasAnyEntry) 8.dp else 14.dp,
                bottom = 6.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes all the width the button column leaves; its two weighted spacers centre the hero
        // vertically between the name and the bottom row.
        Column(
            modifier = GlanceModifier.defaultWeight()
                .fillMaxHeight()
                .padding(vertical = 4.dp)
        ) {
            Text(
                text = snapshot.displayName,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(13f, fontScale),
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            Spacer(GlanceModifier.defaultWeight())
            // Non-READY snapshots leave the middle empty here, whereas the small layout shows a
            // message for each load state.
            if (snapshot.loadState == WidgetSnapshotLoadState.READY) {
                PrimaryCareHero(
                    snapshot, mode, instant, zone, fontScale,
                    compact = false, hostPackageName = hostPackageName
                )
            }
            Spacer(GlanceModifier.defaultWeight())
            // Both cells are weighted, so they split the width evenly when the stale cell is
            // present, and the diaper cell takes the whole row otherwise; a missing diaper record
            // shows '--'.
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                BottomClockCell(
                    label = "上次尿布",
                    value = snapshot.lastDiaper?.at?.let { formatClock(it, instant, zone) } ?: "--",
                    fontScale = fontScale,
                    modifier = GlanceModifier.defaultWeight()
                )
                if (stale) {
                    BottomClockCell(
                        label = "更新于",
                        value = formatClock(snapshot.generatedAt, instant, zone),
                        fontScale = fontScale,
                        modifier = GlanceModifier.defaultWeight()
                    )
                }
            }
        }
        if (hasAnyEntry) {
            Spacer(GlanceModifier.width(6.dp))
            Column(
                modifier = GlanceModifier.fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.End
            ) {
                // Shared by both buttons so their colour and text size stay identical.
                val buttonColors = ButtonDefaults.buttonColors(
                    contentColor = WidgetPalette.linkSand
                )
                val buttonStyle = TextStyle(
                    color = WidgetPalette.linkSand,
                    fontSize = adaptiveWidgetSp(13f, fontScale),
                    fontWeight = FontWeight.Medium
                )
                // Feeding is not recorded from the widget. The button opens MainActivity with
                // RECORD_FEEDING.
                if (showFeedingEntry) {
                    Button(
                        text = "+ 喂奶",
                        onClick = actionStartActivity<MainActivity>(
                            WidgetIntents.tapParameters(appWidgetId, WidgetTapAction.RECORD_FEEDING)
                        ),
                        colors = buttonColors,
                        style = buttonStyle,
                        modifier = GlanceModifier.fillMaxWidth()
                            .semantics { contentDescription = "开始喂奶" }
                    )
                }
                // The 4 dp gap is added only when both buttons are shown.
                if (showFeedingEntry && showSleepEntry) Spacer(GlanceModifier.height(4.dp))
                if (showSleepEntry) {
                    // The button toggles: with an ongoing sleep it records waking, otherwise it
                    // starts a sleep. The label and startSleep come from the same null check, so
                    // the text always matches the action.
                    Button(
                        text = if (snapshot.sleep.ongoingStartAt != null) "醒" else "+ 睡",
                        onClick = actionRunCallback<SetSleepStateClickAction>(
                            actionParametersOf(
                                SetSleepStateClickAction.runtimeParameterKey to WidgetAction.SetSleepState(
                                    appWidgetId = appWidgetId,
                                    babyId = snapshot.babyId,
                                    startSleep = snapshot.sleep.ongoingStartAt == null,
                                    timeMode = WidgetSleepTimeMode.EXACT_SNAPSHOT,
                                    snapshotTime = snapshot.generatedAt
                                ).runtimeString()
                            )
                        ),
                        colors = buttonColors,
                        style = buttonStyle,
                        modifier = GlanceModifier.fillMaxWidth()
                            .semantics {
                                // The accessibility label follows the same ongoing-sleep check as
                                // the visible text.
                                contentDescription = if (snapshot.sleep.ongoingStartAt != null)
                                    "记录宝宝醒来" else "记录宝宝入睡"
                            }
                    )
                }
            }
        }
    }
}

/**
 * Main status block shared by the small (compact) and medium layouts. While a sleep is ongoing, it
 * shows the running timer and leaves out the last-feeding information entirely.
 */
@Composable
internal fun PrimaryCareHero(
    snapshot: WidgetSnapshot,
    mode: WidgetPrivacyMode,
    instant: Instant,
    zone: ZoneId,
    fontScale: Float,
    compact: Boolean,
    hostPackageName: String?
) {
    val ongoingAt = snapshot.sleep.ongoingStartAt
    if (ongoingAt != null) {
        Text(
            text = "☾ 睡觉中",
            style = TextStyle(
                color = WidgetPalette.sleepStrong,
                fontSize = adaptiveWidgetSp(12f, fontScale),
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        Spacer(GlanceModifier.height(2.dp))
        // The compact hero uses 18.5 and the medium hero 19.5 as the timer's target size.
        SleepChronometerView(ongoingAt, instant, fontScale, if (compact) 18.5f else 19.5f, hostPackageName)
    } else {
        Text(
            text = "上次喂奶",
            style = TextStyle(
                color = WidgetPalette.feedStrong,
                fontSize = adaptiveWidgetSp(12f, fontScale),
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        Spacer(GlanceModifier.height(2.dp))
        val milk = snapshot.lastMilk
        if (milk == null) {
            // bounded14d selects the 14-day message over the plain no-feeding text; the longer
            // 14-day text gets the smaller 14.5 base instead of 17.
            val boundedLabel = if (snapshot.bounded14d) "14天内没有记录" else "暂无喂奶"
            Text(
                text = boundedLabel,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(if (snapshot.bounded14d) 14.5f else 17f, fontScale),
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        } else {
            val clock = formatClock(milk.at, instant, zone)
            // Detail text is only shown in detailed privacy mode.
            val detail = milk.detailText?.takeIf { mode == WidgetPrivacyMode.DETAILED }
            // Shorter clock strings get a larger size.
            val clockSp = when {
                // Today's clock '07:30' has 5 characters and gets 20. The yesterday form '昨天
                // 07:30' has 8 and gets 16 when compact or 17 otherwise. Month-day forms such as
                // '3月5日 07:30' (10) fall to 14 or 15.5.
                clock.length <= 5 -> 20f
                clock.length <= 8 -> if (compact) 16f else 17f
                compact -> 14f
                else -> 15.5f
            }
            // Put clock and detail on two lines when they may not fit side by side.
            val needsStack = detail != null &&
                (compact && (fontScale > 1.15f || clock.length > 5) ||
                    !compact && clock.length > 8 && fontScale > 1.15f)
            // Since && binds before ||, the compact hero stacks for any non-today clock or a
            // fontScale above 1.15. The medium hero stacks only when the clock is longer than 8
            // characters and fontScale exceeds 1.15. Repeating detail != null lets the compiler
            // treat detail as non-null here.
            if (needsStack && detail != null) {
                Text(
                    text = clock,
                    style = TextStyle(
                        color = WidgetPalette.primaryText,
                        fontSize = adaptiveWidgetSp(clockSp, fontScale),
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1
                )
                Text(
                    text = detail,
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(11.5f, fontScale)
                    ),
                    maxLines = 1
                )
            } else {
                // Bottom alignment lines the smaller detail text up with the bottom edge of the
                // larger clock.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = clock,
                        style = TextStyle(
                            color = WidgetPalette.primaryText,
                            fontSize = adaptiveWidgetSp(clockSp, fontScale),
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                    if (detail != null) {
                        Spacer(GlanceModifier.width(if (compact) 5.dp else 6.dp))
                        Text(
                            text = detail,
                            style = TextStyle(
                                color = WidgetPalette.secondaryText,
                                fontSize = adaptiveWidgetSp(if (compact) 11.5f else 12f, fontScale)
                            ),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Label and value pair used in the medium layout's bottom row, with both texts capped at maxGrowth
 * 1.04 to fit a half-width cell.
 */
@Composable
internal fun BottomClockCell(
    label: String,
    value: String,
    fontScale: Float,
    modifier: GlanceModifier = GlanceModifier
) {
    // Longer values get a smaller size.
    val clockDp = when {
        // '--' and '07:30' (up to 8 characters) get 11.5; '3月5日 07:30' (10) and '12月31日 07:30'
        // (12) get 10; anything longer gets 9.2. Values over 8 characters may also wrap onto a
        // second line.
        value.length <= 8 -> 11.5f
        value.length <= 12 -> 10f
        else -> 9.2f
    }
    Column(modifier = modifier) {
        Text(
            text = label,
            style = TextStyle(
                color = WidgetPalette.secondaryText,
                fontSize = adaptiveWidgetSp(10f, fontScale, maxGrowth = 1.04f)
            ),
            maxLines = 1
        )
        Text(
            text = value,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(clockDp, fontScale, maxGrowth = 1.04f),
                fontWeight = FontWeight.Bold
            ),
            maxLines = if (value.length > 8) 2 else 1
        )
    }
}

/**
 * Two-snapshot small layout: two equally weighted rows separated by a 1 dp divider, plus an
 * optional footer.
 */
@Composable
internal fun SmallTogetherStatusWidgetLayout(
    first: WidgetSnapshot,
    second: WidgetSnapshot,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?
) {
    // A NOT_LOADED snapshot never counts as stale, so only loaded snapshots can trigger the
    // footer. The footer shows the older of the two generation times, taken with minOf over both
    // snapshots.
    val stale = (first.loadState != WidgetSnapshotLoadState.NOT_LOADED && first.isStale(now)) ||
        (second.loadState != WidgetSnapshotLoadState.NOT_LOADED && second.isStale(now))
    val generatedAt = minOf(first.generatedAt, second.generatedAt)

    Column(
        modifier = GlanceModifier.fillMaxSize()
            .padding(horizontal = 11.dp, vertical = 8.dp)
    ) {
        // The two rows have equal weight, so they share the height left after the 1 dp divider box
        // and the optional footer.
        SmallTogetherBabyRow(
            first,
            now,
            zone,
            fontScale,
            hostPackageName,
            GlanceModifier.fillMaxWidth().defaultWeight()
        )
        Box(
            modifier = GlanceModifier.fillMaxWidth()
                .height(1.dp)
                .background(ImageProvider(R.drawable.widget_vertical_divider))
        ) {}
        SmallTogetherBabyRow(
            second,
            now,
            zone,
            fontScale,
            hostPackageName,
            GlanceModifier.fillMaxWidth().defaultWeight().padding(top = 3.dp)
        )
        // The footer uses tertiary colour and maxGrowth 1.02, the tightest growth cap in this
        // code.
        if (stale) {
            Text(
                text = "更新于 ${formatClock(generatedAt, now, zone)}",
                style = TextStyle(
                    color = WidgetPalette.tertiaryText,
                    fontSize = adaptiveWidgetSp(9.5f, fontScale, maxGrowth = 1.02f)
                ),
                maxLines = 1
            )
        }
    }
}

@Composable
private fun SmallTogetherBabyRow(
    snapshot: WidgetSnapshot,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?,
    modifier: GlanceModifier
) {
    val ongoingAt = snapshot.sleep.ongoingStartAt
    Column(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = snapshot.displayName,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(11f, fontScale, maxGrowth = 1.04f),
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1,
                modifier = GlanceModifier.defaultWeight()
            )
        }
        Spacer(GlanceModifier.height(1.dp))
        // The load-state checks run first, so the sleep timer or wake status appears only for a
        // state other than NOT_LOADED, EMPTY and EMPTY_14D.
        if (snapshot.loadState == WidgetSnapshotLoadState.NOT_LOADED) {
            Text(
                text = "未加载",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(11f, fontScale, maxGrowth = 1.03f)
                ),
                maxLines = 1
            )
        } else if (snapshot.loadState == WidgetSnapshotLoadState.EMPTY) {
            Text(
                text = "还没有记录",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(11f, fontScale, maxGrowth = 1.03f)
                ),
                maxLines = 1
            )
        } else if (snapshot.loadState == WidgetSnapshotLoadState.EMPTY_14D) {
            Text(
                text = "14天内无记录",
                style = TextStyle(
                    color = WidgetPalette.secondaryText,
                    fontSize = adaptiveWidgetSp(11f, fontScale, maxGrowth = 1.03f)
                ),
                maxLines = 1
            )
        } else if (ongoingAt != null) {
            // The timer here uses a 13.5 target, smaller than the other callers, because each row
            // gets only half the small widget's height.
            SleepChronometerView(
                asleepSince = ongoingAt,
                now = now,
                fontScale = fontScale,
                targetDp = 13.5f,
                hostPackageName = hostPackageName
            )
        } else {
            val lastWakeAt = snapshot.sleep.lastWakeAt
            // The wake time comes first, then the 14-day text, then the no-sleep text. '昨天 07:30
            // 醒来' has 11 characters and drops the size to 10.5, while today's '07:30 醒来' has 8 and
            // keeps 12.5.
            val status = when {
                lastWakeAt != null -> "${formatClock(lastWakeAt, now, zone)} 醒来"
                snapshot.bounded14d -> "14天内无"
                else -> "暂无睡眠"
            }
            Text(
                text = status,
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(
                        if (status.length > 8) 10.5f else 12.5f, fontScale, maxGrowth = 1.03f
                    ),
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        }
    }
}

/**
 * Two-snapshot medium layout: two side-by-side columns separated by a 1 dp divider, plus an
 * optional footer.
 */
@Composable
internal fun MediumTogetherStatusWidgetLayout(
    first: WidgetSnapshot,
    second: WidgetSnapshot,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?
) {
    // Uses the same staleness rule as the small two-snapshot layout: only loaded snapshots count,
    // and the footer reports the older generation time.
    val stale = (first.loadState != WidgetSnapshotLoadState.NOT_LOADED && first.isStale(now)) ||
        (second.loadState != WidgetSnapshotLoadState.NOT_LOADED && second.isStale(now))
    val generatedAt = minOf(first.generatedAt, second.generatedAt)

    Column(
        modifier = GlanceModifier.fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The row takes all the height the footer leaves. Its two weighted columns split the
        // width, with a 1 dp divider between them and 6 dp extra start padding on the second.
        Row(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TogetherStatusBabyColumn(
                first,
                now,
                zone,
                fontScale,
                hostPackageName,
                GlanceModifier.defaultWeight().fillMaxHeight()
            )
            Box(
                modifier = GlanceModifier.width(1.dp)
                    .fillMaxHeight()
                    .background(ImageProvider(R.drawable.widget_vertical_divider))
            ) {}
            TogetherStatusBabyColumn(
                second,
                now,
                zone,
                fontScale,
                hostPackageName,
                GlanceModifier.defaultWeight().fillMaxHeight().padding(start = 6.dp)
            )
        }
        if (stale) {
            Spacer(GlanceModifier.height(2.dp))
            Text(
                text = "更新于 ${formatClock(generatedAt, now, zone)}",
                style = TextStyle(
                    color = WidgetPalette.tertiaryText,
                    fontSize = adaptiveWidgetSp(9.5f, fontScale, maxGrowth = 1.02f)
                ),
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun TogetherStatusBabyColumn(
    snapshot: WidgetSnapshot,
    now: Instant,
    zone: ZoneId,
    fontScale: Float,
    hostPackageName: String?,
    modifier: GlanceModifier
) {
    Column(modifier = modifier) {
        Text(
            text = snapshot.displayName,
            style = TextStyle(
                color = WidgetPalette.primaryText,
                fontSize = adaptiveWidgetSp(13f, fontScale, maxGrowth = 1.04f),
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        Spacer(GlanceModifier.height(2.dp))
        // The non-READY branches each show one grey message. READY adds a sleep or awake block and
        // the two bottom clock lines, all capped at maxGrowth 1.04.
        when (snapshot.loadState) {
            WidgetSnapshotLoadState.NOT_LOADED -> {
                Text(
                    text = "未加载",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(13f, fontScale, maxGrowth = 1.04f),
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            WidgetSnapshotLoadState.EMPTY -> {
                Text(
                    text = "还没有记录",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(13f, fontScale, maxGrowth = 1.04f),
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            WidgetSnapshotLoadState.EMPTY_14D -> {
                Text(
                    text = "14天内无记录",
                    style = TextStyle(
                        color = WidgetPalette.secondaryText,
                        fontSize = adaptiveWidgetSp(12.5f, fontScale, maxGrowth = 1.04f),
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
            WidgetSnapshotLoadState.READY -> {
                val ongoingAt = snapshot.sleep.ongoingStartAt
                // An ongoing sleep shows the sleep heading and a timer with a 15 target. Otherwise
                // the column shows an awake heading plus the last wake time or a fallback text.
                if (ongoingAt != null) {
                    Text(
                        text = "☾ 睡觉中",
                        style = TextStyle(
                            color = WidgetPalette.sleepStrong,
                            fontSize = adaptiveWidgetSp(11.5f, fontScale, maxGrowth = 1.04f),
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                    SleepChronometerView(
                        asleepSince = ongoingAt,
                        now = now,
                        fontScale = fontScale,
                        targetDp = 15f,
                        hostPackageName = hostPackageName
                    )
                } else {
                    Text(
                        text = "☀ 醒着",
                        style = TextStyle(
                            color = WidgetPalette.secondaryText,
                            fontSize = adaptiveWidgetSp(11.5f, fontScale, maxGrowth = 1.04f),
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                    val lastWakeAt = snapshot.sleep.lastWakeAt
                    val status = when {
                        lastWakeAt != null -> "${formatClock(lastWakeAt, now, zone)} 醒来"
                        snapshot.bounded14d -> "14天内无"
                        else -> "暂无睡眠"
                    }
                    // '07:30 醒来' (8 characters) keeps 14, while '昨天 07:30 醒来' (11) falls to 11.5.
                    Text(
                        text = status,
                        style = TextStyle(
                            color = WidgetPalette.primaryText,
                            fontSize = adaptiveWidgetSp(
                                if (status.length <= 8) 14f else 11.5f, fontScale, maxGrowth = 1.04f
                            ),
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                }
                // The weighted spacer pushes the feeding and diaper lines to the bottom of the
                // column.
                Spacer(GlanceModifier.defaultWeight())
                // Applied to each missing time separately: with bounded14d set, a missing time
                // shows '14天内无' instead of '--'.
                val fallback = if (snapshot.bounded14d) "14天内无" else "--"
                val feedingAt = snapshot.lastMilk?.at
                val diaperAt = snapshot.lastDiaper?.at
                TogetherAuxClockLine("上次喂奶", feedingAt?.let { formatClock(it, now, zone) } ?: fallback, fontScale)
                TogetherAuxClockLine("上次尿布", diaperAt?.let { formatClock(it, now, zone) } ?: fallback, fontScale)
            }
        }
    }
}

@Composable
private fun TogetherAuxClockLine(label: String, value: String, fontScale: Float) {
    // The size is chosen from the combined length. '上次喂奶 --' (7) and '上次喂奶 07:30' (10) get 11,
    // '上次喂奶 昨天 07:30' (13) gets 10, and month-day forms such as '上次喂奶 3月5日 07:30' (15) get 9.2.
    val rendered = "$label $value"
    val clockDp = when {
        rendered.length <= 10 -> 11f
        rendered.length <= 13 -> 10f
        else -> 9.2f
    }
    Text(
        text = rendered,
        style = TextStyle(
            color = WidgetPalette.secondaryText,
            fontSize = adaptiveWidgetSp(clockDp, fontScale, maxGrowth = 1.03f)
        ),
        maxLines = 1
    )
}

/**
 * Truncates to whole seconds and shows negative durations as zero. 1,999 ms gives '00:01', and
 * 65,000 ms gives '01:05'. 3,725,000 ms is 3,725 seconds, which gives '1:02:05'. The hour part is
 * neither padded nor capped at 24.
 */
fun formatChronometerPreview(elapsedMillis: Long): String {
    val seconds = (elapsedMillis / 1_000L).coerceAtLeast(0L)
    val hours = seconds / 3_600L
    val minutes = (seconds % 3_600L) / 60L
    val remainingSeconds = seconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, remainingSeconds)
    } else {
        "%02d:%02d".format(minutes, remainingSeconds)
    }
}

@Composable
internal fun SleepChronometerView(
    asleepSince: Instant,
    now: Instant,
    fontScale: Float,
    targetDp: Float,
    hostPackageName: String?
) {
    // Measured from the frame's now rather than the current clock, and clamped at zero when the
    // start time lies after now.
    val elapsedMillis = Duration.between(asleepSince, now).toMillis().coerceAtLeast(0L)
    val scale = fontScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    // Unlike adaptiveWidgetSp, the scale is clamped to 0.9..1.08 and multiplied in directly,
    // because the size below is set in dip, which Android does not scale by fontScale. Example: a
    // target of 15 at fontScale 1.3 gives 15 × 1.08 = 16.2 dip.
    val safeScale = scale.coerceIn(0.9f, 1.08f)
    val fontSp = targetDp * safeScale

    // With a host package the framework chronometer ticks on its own; otherwise a static preview is shown.
    Box(
        modifier = GlanceModifier.semantics { contentDescription = "已睡计时" }
    ) {
        // A null or blank host name, including an empty string, selects the static text branch.
        if (!hostPackageName.isNullOrBlank()) {
            // Chronometer base on the elapsed-realtime clock.
            val chronometerBase = SystemClock.elapsedRealtime() - elapsedMillis
            // The host inflates this layout from the resources of the package named here, so the
            // name must be the package that owns babylog_widget_sleep_chronometer.
            val rv = RemoteViews(hostPackageName, R.layout.babylog_widget_sleep_chronometer)
            // The %s in the format is replaced by the running time, and the final true starts the
            // ticking.
            rv.setChronometer(R.id.widget_sleep_chronometer, chronometerBase, "已睡 %s", true)
            rv.setTextViewTextSize(R.id.widget_sleep_chronometer, TypedValue.COMPLEX_UNIT_DIP, fontSp)
            AndroidRemoteViews(rv)
        } else {
            // This static fallback sizes its text with adaptiveWidgetSp instead of the clamped dip
            // value, so below scale 1 it can shrink past the 0.9 floor used above.
            Text(
                text = "已睡 ${formatChronometerPreview(elapsedMillis)}",
                style = TextStyle(
                    color = WidgetPalette.primaryText,
                    fontSize = adaptiveWidgetSp(targetDp, fontScale),
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        }
    }
}
