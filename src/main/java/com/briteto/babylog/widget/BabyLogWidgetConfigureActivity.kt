/*
 * Lets the user set up a home-screen widget when it is placed: the activity reads the widget id,
 * looks up its kind and hosts the Compose screen, or finishes at once if the kind is unknown.
 * WidgetConfigureScreen first runs a bootstrap that restores sign-in, checks consent, starts cloud
 * services and loads babies, with a spinner shown meanwhile. It then shows either a sign-in hint
 * with a button that opens the main activity, or the picker: follow the current baby or pin one,
 * plus card type and board rows for quick-record widgets. Choices live in saveable state as wire
 * strings. Saving passes them to widgetCoordinator.applyWidgetConfig, and only a save that does
 * not throw reaches onConfigured, which sets RESULT_OK.
 */
package com.briteto.babylog.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.MainActivity
import com.briteto.babylog.ui.BabyLogTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.cloud.ui.babyAgeText
import com.briteto.babylog.ui.PrimaryActionButton
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.SubpageScaffold
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class BabyLogWidgetConfigureActivity : ComponentActivity() {
    /**
     * The cast throws ClassCastException if the process's Application is not a BabyLogApplication.
     */
    val app: BabyLogApplication get() = application as BabyLogApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras and a missing key both end up as INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // The cancelled result is set before anything else, so every exit that skips onConfigured
        // reports cancellation to the widget host with the same widget id. This includes back, the
        // early finish below and opening login.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        // Only positive ids are looked up, so INVALID_APPWIDGET_ID (0) goes straight to the finish
        // path.
        val widgetKind = if (appWidgetId > 0) {
            app.widgetCoordinator.widgetKindOf(this, appWidgetId)
        } else {
            null
        }
        // An invalid id or an id whose kind the coordinator does not know closes the screen with
        // the cancelled result already set.
        if (widgetKind == null) {
            finish()
            return
        }

        enableEdgeToEdge()
        setContent {
            // The stored appearance preference picks dark or light, and the system dark setting is
            // an input to that choice.
            val preference by app.appearance.preference.collectAsStateWithLifecycle()
            BabyLogTheme(darkTheme = preference.isDark(isSystemInDarkTheme())) {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing),
                ) {
                    // matchesKind looks up the kind again on each call and compares it with the
                    // kind captured when the activity was created.
                    WidgetConfigureScreen(
                        app = app,
                        appWidgetId = appWidgetId,
                        kind = widgetKind,
                        matchesKind = {
                            app.widgetCoordinator.widgetKindOf(this, appWidgetId) == widgetKind
                        },
                        onCancel = { finish() },
                        onOpenLogin = {
                            val intent = Intent(this, MainActivity::class.java).apply {
                                // CLEAR_TOP brings an existing MainActivity in its task to the
                                // front and removes the activities above it. This activity then
                                // finishes and leaves the cancelled result in place.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }
                            startActivity(intent)
                            finish()
                        },
                        onConfigured = {
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                            )
                            finish()
                        },
                    )
                }
            }
        }
    }
}

/**
 * In-app widget target picker.
 */
@Composable
fun WidgetConfigureScreen(
    app: BabyLogApplication,
    appWidgetId: Int,
    kind: WidgetKind = WidgetKind.STATUS,
    matchesKind: () -> Boolean = {
        app.widgetCoordinator.widgetKindOf(app, appWidgetId) == kind
    },
    onCancel: () -> Unit,
    onOpenLogin: () -> Unit,
    onConfigured: () -> Unit,
) {
    // Collected so that signing in or out recomposes the screen and switches between the sign-in
    // hint and the picker.
    val authState by app.auth.state.collectAsStateWithLifecycle()
    // Only the emission matters here: it is a key for accountReady, so a consent change recomputes
    // that value.
    val privacyChanged by app.privacyConsent.changes.collectAsStateWithLifecycle()
    val cloudState by app.cloudRepository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner. It is plain remember, so a recreated
    // activity sees true again and the bootstrap effect runs again.
    var bootstrapping by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. Every early return
    // still goes through finally and clears bootstrapping.
    LaunchedEffect(Unit) {
        try {
            if (!app.cloudConfig.enabled) return@LaunchedEffect
            app.auth.restore()
            // Reads the auth state synchronously right after restore(). Anything other than
            // SignedIn stops the bootstrap, and the screen then shows the sign-in hint.
            val signedIn = app.auth.state.value as? AuthState.SignedIn ?: return@LaunchedEffect
            // Both the general cloud consent and the consent for this user id must be accepted
            // before cloud services start.
            if (!app.privacyConsent.snapshot().cloudAccepted ||
                !app.privacyConsent.cloudAccountAccepted(signedIn.userId)
            ) return@LaunchedEffect
            app.startCloudServices()
            // Babies are fetched only when the repository holds none, so a list that is already
            // cached is not loaded again.
            if (app.cloudRepository.state.value.babies.isEmpty()) {
                app.cloudRepository.loadBabies()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Bootstrap failures are ignored; the screen still renders.
        } finally {
            bootstrapping = false
        }
    }

    // accountReady repeats the bootstrap's consent checks. It is recomputed only when the
    // signed-in state or the consent change signal changes.
    val signedIn = authState as? AuthState.SignedIn
    val accountReady = remember(signedIn, privacyChanged) {
        signedIn != null &&
            app.privacyConsent.snapshot().cloudAccepted &&
            app.privacyConsent.cloudAccountAccepted(signedIn.userId)
    }
    // Read once per widget id. A new widget has no stored config, so each field below falls back
    // to its default.
    val config = remember(appWidgetId) {
        app.widgetCoordinator.instanceStore.get(appWidgetId)
    }
    // The target mode is stored as its wire string and decoded with fromWire when used.
    // rememberSaveable keeps it across activity recreation.
    var selectedModeWire by rememberSaveable {
        mutableStateOf(config?.targetMode?.wire ?: WidgetTargetMode.FOLLOW_CURRENT.wire)
    }
    var selectedBabyId by rememberSaveable { mutableStateOf(config?.pinnedBabyId) }
    var selectedCardTypeWire by rememberSaveable {
        mutableStateOf((config?.cardType ?: QuickRecordCardType.AUTO).wire)
    }
    // Board rows are kept as one comma-joined string of wire values, for example three rows with
    // wires a, b and c become "a,b,c".
    var selectedBoardRowsCsv by rememberSaveable {
        mutableStateOf(
            (config?.normalizedBoardRows ?: QuickRecordBoardRow.DEFAULT_ROWS).joinToString(",") { it.wire },
        )
    }
    // Decodes the string back into rows. Blank pieces are dropped, so "" splits to [""] and then
    // filters to an empty list before normalizeRows shapes the result.
    val selectedBoardRows = remember(selectedBoardRowsCsv) {
        QuickRecordBoardRow.normalizeRows(
            selectedBoardRowsCsv.split(",")
                .filter { it.isNotBlank() }
                .map(QuickRecordBoardRow::fromWire),
        )
    }
    val babies = cloudState.babies

    // If the pinned baby is not in a non-empty list, the choice falls back to follow current.
    // Example: pinned "b2" with babies [b1] resets, while an empty list (babies not loaded yet)
    // keeps the pin.
    LaunchedEffect(babies, selectedModeWire, selectedBabyId) {
        if (selectedModeWire == WidgetTargetMode.PINNED_BABY.wire &&
            babies.isNotEmpty() &&
            babies.none { it.id == selectedBabyId }
        ) {
            selectedModeWire = WidgetTargetMode.FOLLOW_CURRENT.wire
            selectedBabyId = null
        }
    }

    fun save() {
        // Blocks a second submit while one is running, and any save without a ready signed-in
        // account.
        if (saving || signedIn == null || !accountReady) return
        saving = true
        scope.launch {
            try {
                val mode = WidgetTargetMode.fromWire(selectedModeWire)
                // A pinned mode with no baby chosen is saved as FOLLOW_CURRENT.
                val finalMode = if (mode == WidgetTargetMode.PINNED_BABY && selectedBabyId == null) {
                    WidgetTargetMode.FOLLOW_CURRENT
                } else {
                    mode
                }
                // The card type and board rows matter only for QUICK_RECORD. Other kinds are saved
                // with AUTO and null rows.
                app.widgetCoordinator.applyWidgetConfig(
                    context = app,
                    appWidgetId = appWidgetId,
                    targetMode = finalMode,
                    pinnedBabyId = selectedBabyId,
                    kind = kind,
                    cardType = if (kind == WidgetKind.QUICK_RECORD) {
                        QuickRecordCardType.fromWire(selectedCardTypeWire)
                    } else {
                        QuickRecordCardType.AUTO
                    },
                    cardPreferenceRevision = 0,
                    boardRows = if (kind == WidgetKind.QUICK_RECORD) selectedBoardRows else null,
                )
                // Reached only if applyWidgetConfig returns without throwing. onConfigured then
                // sets RESULT_OK and closes the activity.
                onConfigured()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Save failures keep the screen open so the selection can be saved again.
            } finally {
                // Clears the flag on success and on failure, which re-enables the cancel and save
                // buttons for another try.
                saving = false
            }
        }
    }

    // The title depends only on the widget kind.
    val kindTitle = if (kind == WidgetKind.QUICK_RECORD) "快捷记录" else "宝记状态"

    // The scaffold's back action and the leading cancel button both call onCancel, which leaves
    // the cancelled result in place.
    SubpageScaffold(
        title = kindTitle,
        onBack = onCancel,
        modifier = Modifier.testTag("widget-configure-screen"),
        leading = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.testTag("widget-config-cancel"),
                enabled = !saving,
            ) {
                Text("取消")
            }
        },
        bottomBar = if (!bootstrapping && signedIn != null && accountReady) {
            {
                // The save button appears only after the bootstrap finishes and the account is
                // signed in and has consent. Otherwise bottomBar is null and no bar is shown.
                PrimaryActionButton(
                    text = "添加到桌面",
                    onClick = ::save,
                    modifier = Modifier.testTag("widget-config-save"),
                    enabled = !saving,
                )
            }
        } else {
            null
        },
    ) {
        // Branches are checked in order: the spinner while bootstrapping, then the sign-in hint,
        // then the picker.
        when {
            bootstrapping -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
            }

            // Covers both the signed-out case and a signed-in user whose cloud or account consent
            // is missing.
            signedIn == null || !accountReady -> {
                SettingsGroup {
                    WidgetConfigureSignInHint(kind)
                }
                PrimaryActionButton(
                    text = "打开宝记登录",
                    onClick = onOpenLogin,
                    modifier = Modifier.testTag("widget-config-open-login"),
                )
            }

            else -> {
                // This is the repository's currently selected baby, not the widget's pinned one.
                // Only the follow-current subtitle uses it.
                val selectedBaby = babies.firstOrNull { it.id == cloudState.selectedBabyId }
                // Today's date is read on each recomposition of this branch and passed down for
                // the age texts.
                val today = LocalDate.now()
                Text(
                    text = if (kind == WidgetKind.QUICK_RECORD) {
                        "选择要记录的宝宝，以及 2×2 / 4×2 卡片类型或 4×4 育儿面板行。按钮只打开确认页，不会直接保存。"
                    } else {
                        "选择这个桌面小组件要显示的宝宝。添加后仍可长按小组件重新设置。"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = BabyLogTheme.colors.secondaryText,
                )

                // The callbacks always set mode and baby id together. Following current clears the
                // id, and pinning stores the tapped baby's id.
                WidgetTargetSection(
                    babies = babies,
                    currentSelected = selectedBaby,
                    today = today,
                    selectedModeWire = selectedModeWire,
                    selectedBabyId = selectedBabyId,
                    onSelectFollowCurrent = {
                        selectedModeWire = WidgetTargetMode.FOLLOW_CURRENT.wire
                        selectedBabyId = null
                    },
                    onSelectPinnedBaby = { babyId ->
                        selectedModeWire = WidgetTargetMode.PINNED_BABY.wire
                        selectedBabyId = babyId
                    },
                )

                if (kind == WidgetKind.QUICK_RECORD) {
                    val selectedCardType = QuickRecordCardType.fromWire(selectedCardTypeWire)
                    QuickRecordCardTypeSection(
                        selectedCardType = selectedCardType,
                        onSelect = { selectedCardTypeWire = it.wire },
                    )
                    // Replaces one index in a copy of the normalized rows and encodes the list
                    // again. Because the CSV is rebuilt from the rows that are shown, chip index
                    // and stored position stay matched.
                    QuickRecordBoardRowsSection(
                        rows = selectedBoardRows,
                        onSelectRow = { index, row ->
                            selectedBoardRowsCsv = selectedBoardRows.toMutableList()
                                .also { rows -> rows[index] = row }
                                .joinToString(",") { it.wire }
                        },
                    )
                }
            }
        }
    }
}

/**
 * A radio group with one follow-current row followed by one row per baby. The selection is decided
 * from the mode wire plus the baby id.
 */
@Composable
private fun WidgetTargetSection(
    babies: List<CloudBaby>,
    currentSelected: CloudBaby?,
    today: LocalDate,
    selectedModeWire: String,
    selectedBabyId: String?,
    onSelectFollowCurrent: () -> Unit,
    onSelectPinnedBaby: (String) -> Unit,
) {
    SettingsGroup(title = "显示宝宝") {
        Column(
            modifier = Modifier.selectableGroup(),
        ) {
            // When the repository's current baby is known, the subtitle names it. Otherwise it
            // shows a generic follow text.
            val followSubtitle = currentSelected?.let { baby ->
                "当前为 ${baby.name}，在宝记切换宝宝时自动同步"
            } ?: "跟随宝记当前选中的宝宝"
            WidgetTargetRadioRow(
                title = "跟随当前",
                subtitle = followSubtitle,
                selected = selectedModeWire == WidgetTargetMode.FOLLOW_CURRENT.wire,
                onClick = onSelectFollowCurrent,
                testTag = "widget-config-follow-current",
                showDivider = babies.isNotEmpty(),
            )
            // A divider follows each baby row except the last one.
            babies.forEachIndexed { index, baby ->
                val ageText = runCatching { babyAgeText(parseCloudBirthDate(baby.birthDate), today) }.getOrNull()
                // listOfNotNull drops a null age, so the subtitle is either the fixed label alone
                // or the label and the age joined by " · ".
                val subtitle = listOfNotNull("固定显示", ageText).joinToString(" · ")
                WidgetTargetRadioRow(
                    title = baby.name,
                    subtitle = subtitle,
                    selected = selectedModeWire == WidgetTargetMode.PINNED_BABY.wire &&
                        selectedBabyId == baby.id,
                    onClick = { onSelectPinnedBaby(baby.id) },
                    testTag = "widget-config-baby-${baby.id}",
                    showDivider = index < babies.lastIndex,
                )
            }
        }
    }
}

/**
 * Shows one chip for each QuickRecordCardType entry in enum order. A chip counts as selected when
 * it equals the decoded selection.
 */
@Composable
private fun QuickRecordCardTypeSection(
    selectedCardType: QuickRecordCardType,
    onSelect: (QuickRecordCardType) -> Unit,
) {
    val baseline = BabyLogTheme.colors
    SettingsGroup(title = "卡片类型（2×2 / 4×2）") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "「自动」按近 3 天喂奶方式自动切换；也可固定单卡片类型。",
                style = MaterialTheme.typography.bodySmall,
                color = baseline.secondaryText,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                QuickRecordCardType.entries.forEach { type ->
                    WidgetOptionChip(
                        label = type.label,
                        selected = type == selectedCardType,
                        testTag = "widget-config-card-type-${type.wire}",
                        onClick = { onSelect(type) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one block for each position in rows. Every block offers all QuickRecordBoardRow entries,
 * and a chip tap reports its position together with the option.
 */
@Composable
private fun QuickRecordBoardRowsSection(
    rows: List<QuickRecordBoardRow>,
    onSelectRow: (index: Int, row: QuickRecordBoardRow) -> Unit,
) {
    val baseline = BabyLogTheme.colors
    SettingsGroup(title = "育儿面板（4×4，第 1–5 行）") {
        Column(modifier = Modifier.fillMaxWidth()) {
            rows.forEachIndexed { index, row ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "第 ${index + 1} 行",
                            style = MaterialTheme.typography.bodyMedium,
                            color = baseline.brandAccent,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = row.label,
                            style = MaterialTheme.typography.bodySmall,
                            color = baseline.secondaryText,
                        )
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        QuickRecordBoardRow.entries.forEach { option ->
                            WidgetOptionChip(
                                label = option.label,
                                selected = option == row,
                                testTag = "widget-config-board-row-$index-${option.wire}",
                                onClick = { onSelectRow(index, option) },
                            )
                        }
                    }
                }
                // Dividers go only between blocks, never after the last one.
                if (index < rows.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 0.75.dp,
                        color = baseline.hairline,
                    )
                }
            }
        }
    }
}

/**
 * A selectable pill with the radio-button role. When selected it fills with the accent colour,
 * drops its border and uses the accent foreground text. Otherwise it uses the control surface with
 * a hairline border and accent text.
 */
@Composable
internal fun WidgetOptionChip(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val baseline = BabyLogTheme.colors
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .testTag(testTag),
        shape = shape,
        color = if (selected) baseline.brandAccent else baseline.controlSurface,
        border = if (selected) {
            null
        } else {
            BorderStroke(0.75.dp, baseline.hairline)
        },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = if (selected) baseline.brandAccentForeground else baseline.brandAccent,
            )
        }
    }
}

/**
 * The whole row is one selectable target with the radio-button role. The optional divider is drawn
 * under it, outside the Row.
 */
@Composable
private fun WidgetTargetRadioRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    showDivider: Boolean,
) {
    val baseline = BabyLogTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .testTag(testTag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing onClick = null makes the RadioButton purely visual, so clicks go only to the
        // row's selectable modifier.
        RadioButton(
            selected = selected,
            onClick = null,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = baseline.brandAccent,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = baseline.secondaryText,
            )
        }
    }
    // The divider is indented from the start edge, unlike the full-width row above it.
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            thickness = 0.75.dp,
            color = baseline.hairline,
        )
    }
}
