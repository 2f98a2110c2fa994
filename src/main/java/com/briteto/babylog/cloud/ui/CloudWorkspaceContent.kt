/*
 * Builds the cloud workspace screen as a composable object: the constructor takes plain values
 * fixed for one instance plus `MutableState` handles, and calling the instance draws the UI.
 * Content is chosen by priority: the family page comes first, then editing an existing baby
 * profile, then the admission form for a new baby, and otherwise the `page` destination. With no
 * destination it shows the main tabbed layout, which stacks banners, tab content, a snackbar or
 * sync capsule, and the navigation bar. Callbacks do not navigate directly; they write into shared
 * states such as `pageName`, `tabName`, `familyOpen`, `profile` and `admission`, while the
 * branches here read the separately passed `page`, `tab`, `showFamily`, `editingProfile` and
 * `showAdmission`.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.family.BabyProfilePage
import com.briteto.babylog.cloud.family.FamilyPage
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.settings.RecordSettingsWorkspace
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.BabyLogNavigationBar
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.SyncCapsule
import com.briteto.babylog.widget.WidgetSettingsPage
import kotlinx.coroutines.CoroutineScope

/**
 * Read-only inputs (`tab`, `page`, `selected`, `login`) are snapshots for one composition. The
 * `State` and `MutableState` parameters are shared handles, so reads of `.value` inside `invoke`
 * are observed by Compose.
 */
internal class CloudWorkspaceContent(
    private val showFamily: Boolean,
    private val selected: CloudBaby?,
    private val authGeneration: Long,
    private val model: CloudViewModel,
    private val pageName: MutableState<String?>,
    private val editingProfile: CloudBaby?,
    private val showAdmission: Boolean,
    private val page: MePageDestination?,
    private val telemetryApp: BabyLogApplication?,
    private val onPrivacy: () -> Unit,
    private val familyOpen: MutableState<Boolean>,
    private val cloudState: State<CloudState>,
    private val profile: MutableState<CloudBaby?>,
    private val admission: MutableState<Boolean>,
    private val tab: AppTab,
    private val togetherState: State<TogetherUiState>,
    private val tabName: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val work: State<CloudWorkUiState>,
    private val login: LoginUiState,
    private val meActions: MeActions,
    private val snackbarScope: CoroutineScope,
    private val pairPickerOpen: MutableState<Boolean>,
    private val babySheet: MutableState<Boolean>,
    private val enterTogetherFromSwitcher: () -> Unit,
    private val recordTabState: SaveableStateHolder,
    private val togetherRecordOverlayOpen: MutableState<Boolean>,
    private val singleRecordOverlayOpen: MutableState<Boolean>,
) {
    /**
     * Declared as `operator invoke` so a built instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("cloud-workspace")
        ) {
            // The family page needs both flags. If `showFamily` is true but no baby is selected,
            // control falls through to the profile, admission and destination branches.
            if (showFamily && selected != null) {
                // Keying on the auth generation and baby id throws away the page's remembered
                // state when the account or the baby changes, so one baby's family data is not
                // shown under another.
                key(authGeneration, selected.id) {
                    // `onManageBabies` closes the family page and writes "ACTIVITY" into
                    // `pageName`, the same name as the ACTIVITY destination handled below.
                    FamilyPage(
                        repository = model.family,
                        baby = selected,
                        onChanged = model::refresh,
                        onClose = { familyOpen.value = false },
                        onManageBabies = {
                            familyOpen.value = false
                            pageName.value = "ACTIVITY"
                        }
                    )
                }
            } else if (editingProfile != null) {
                // Editing an existing baby is keyed on its id, so switching which profile is
                // edited starts from fresh page state.
                key(authGeneration, editingProfile.id) {
                    // Saving clears `profile` and then reloads with the changed baby selected.
                    // Closing only clears `profile` and does no reload.
                    BabyProfilePage(
                        repository = model.family,
                        babyCount = cloudState.value.babies.size,
                        onSaved = { changed ->
                            profile.value = null
                            model.reloadAndSelect(changed.id)
                        },
                        onClose = { profile.value = null },
                        baby = editingProfile
                    )
                }
            } else if (showAdmission) {
                // The admission form has no baby id yet, so only the auth generation resets it.
                key(authGeneration) {
                    // No `baby` argument is passed, so the page starts empty. On save it hides
                    // admission and selects the newly created baby by id.
                    BabyProfilePage(
                        repository = model.family,
                        babyCount = cloudState.value.babies.size,
                        onSaved = { baby ->
                            admission.value = false
                            model.reloadAndSelect(baby.id)
                        },
                        onClose = { admission.value = false }
                    )
                }
            } else {
                // Every non-null destination returns to the main layout by setting `pageName` to
                // null.
                when (page) {
                    null -> {
                        // The outer column splits the screen between the weighted content area and
                        // the navigation bar at the bottom.
                        Column(modifier = Modifier.fillMaxSize()) {
                            // This weighted column holds the content stack and, below it, the
                            // optional snackbar or sync capsule, so both sit just above the
                            // navigation bar.
                            Column(modifier = Modifier.weight(1f)) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // Banners take their natural height before the tab content box
                                    // claims the rest.
                                    WorkspaceBanners(
                                        cloud = cloudState.value,
                                        work = work.value
                                    )
                                    // The box gets whatever height the banners leave.
                                    Box(modifier = Modifier.weight(1f)) {
                                        // The session is read once per composition. A non-null
                                        // session sends HOME, TIMELINE and STATS to the together
                                        // variants instead of the single-baby records.
                                        val session = togetherState.value.session
                                        // ME is checked before `requiresVerification`, so the Me
                                        // page stays reachable while verification blocks the other
                                        // tabs.
                                        if (tab == AppTab.ME) {
                                            MePage(
                                                model = model,
                                                state = cloudState.value,
                                                baby = selected,
                                                login = login,
                                                actions = meActions
                                            )
                                        } else if (!cloudState.value.requiresVerification) {
                                            if (tab == AppTab.HOME && session != null) {
                                                // Keying on the session token resets the together
                                                // tab whenever a new together session starts.
                                                key(session.sessionToken) {
                                                    TogetherHomeTab(
                                                        model = model,
                                                        cloud = cloudState.value,
                                                        together = togetherState.value,
                                                        session = session,
                                                        snackbar = snackbar,
                                                        scope = snackbarScope,
                                                        onOpenPairPicker = {
                                                            if (!togetherState.value.writing) {
                                                                // The pair picker opens only while no together write
                                                                // is in progress. A tap during a write is ignored.
                                                                pairPickerOpen.value = true
                                                            }
                                                        },
                                                        onOpenPairManager = {
                                                            if (!togetherState.value.writing) {
                                                                // The pair manager reuses `babySheet` and has the
                                                                // same guard against opening during a write.
                                                                babySheet.value = true
                                                            }
                                                        },
                                                        onTimelineOverlayChange = {
                                                            togetherRecordOverlayOpen.value = it
                                                        }
                                                    )
                                                }
                                            } else if (tab == AppTab.TIMELINE && session != null) {
                                                // The timeline is keyed on the session token for the
                                                // same reset as the home tab.
                                                key(session.sessionToken) {
                                                    TogetherTimelineTab(
                                                        model = model,
                                                        state = cloudState.value,
                                                        togetherState = togetherState.value,
                                                        session = session,
                                                        snackbar = snackbar,
                                                        snackbarScope = snackbarScope,
                                                        onOverlayChanged = {
                                                            togetherRecordOverlayOpen.value = it
                                                        }
                                                    )
                                                }
                                            } else if (tab == AppTab.STATS && session != null) {
                                                // The insights tab is keyed the same way. All three
                                                // together tabs report overlays through
                                                // `togetherRecordOverlayOpen`, kept apart from the
                                                // single-baby overlay flag.
                                                key(session.sessionToken) {
                                                    TogetherInsightsTab(
                                                        model = model,
                                                        state = cloudState.value,
                                                        togetherState = togetherState.value,
                                                        session = session,
                                                        onOverlayChanged = {
                                                            togetherRecordOverlayOpen.value = it
                                                        }
                                                    )
                                                }
                                            } else if (selected != null) {
                                                // Without a together session, the records view is
                                                // rebuilt when the account or the selected baby
                                                // changes. `recordTabState` is created outside this
                                                // block, so its saved entries are not tied to this
                                                // key.
                                                key(authGeneration, selected.id) {
                                                    // `initialTab` passes the current tab.
                                                    // `onShowTimeline` switches tabs by writing
                                                    // "TIMELINE" into `tabName`, and `onOpenProfile`
                                                    // stores the selected baby in `profile`.
                                                    BabyRecords(
                                                        model = model,
                                                        cloud = cloudState.value,
                                                        workState = work.value,
                                                        selected = selected,
                                                        initialTab = tab,
                                                        snackbar = snackbar,
                                                        scope = snackbarScope,
                                                        onOpenBabySheet = { babySheet.value = true },
                                                        onShowTimeline = { tabName.value = "TIMELINE" },
                                                        onOpenProfile = { profile.value = selected },
                                                        recordTabState = recordTabState,
                                                        onOverlayChange = {
                                                            singleRecordOverlayOpen.value = it
                                                        }
                                                    )
                                                }
                                            } else {
                                                // This shows when no baby is selected and no
                                                // together tab applies. Arguments are positional, so
                                                // their order must match the callee: join family,
                                                // open admission, enter cloud from the gate, the two
                                                // together flags, then the switcher callback.
                                                EmptyCloudWorkspace(
                                                    cloudState.value,
                                                    model::joinFamily,
                                                    { admission.value = true },
                                                    model::enterCloudFromGate,
                                                    togetherState.value.enabled,
                                                    togetherState.value.active,
                                                    enterTogetherFromSwitcher
                                                )
                                            }
                                        } else {
                                            // When verification is required, this panel replaces
                                            // every tab except ME.
                                            VerificationPanel(
                                                model = model,
                                                cloud = cloudState.value
                                            )
                                        }
                                    }
                                }
                                // The host is composed only while a snackbar is showing. Reading
                                // `currentSnackbarData` makes this check recompose when a snackbar
                                // appears or ends.
                                if (snackbar.currentSnackbarData != null) {
                                    SnackbarHost(
                                        hostState = snackbar,
                                        modifier = Modifier
                                            .align(Alignment.CenterHorizontally)
                                            .padding(
                                                horizontal = BabyLogSpacing.page,
                                                vertical = 12.dp
                                            ),
                                        snackbar = { data -> Snackbar(snackbarData = data) }
                                    )
                                }
                                // The capsule and the snackbar never appear together. For example,
                                // with three pending operations and a snackbar visible, the
                                // capsule is hidden until the snackbar goes away. It is also
                                // hidden during verification.
                                if (cloudState.value.pendingOperations.isNotEmpty() &&
                                    !cloudState.value.requiresVerification &&
                                    snackbar.currentSnackbarData == null
                                ) {
                                    // syncCapsuleText returns the label together with whether a
                                    // pending write is no longer simply queued and needs the user.
                                    val (text, needsAttention) = syncCapsuleText(state = cloudState.value)
                                    // Tapping the capsule writes "SYNC" into `pageName`.
                                    // `needsAttention` switches the capsule to its error look.
                                    SyncCapsule(
                                        text = text,
                                        onClick = { pageName.value = "SYNC" },
                                        modifier = Modifier
                                            .align(Alignment.CenterHorizontally)
                                            .padding(vertical = 12.dp)
                                            .testTag("sync-capsule"),
                                        hasError = needsAttention
                                    )
                                }
                            }
                            // `selectedIndex` uses `tab.ordinal`, and selection maps the index
                            // back through `AppTab.entries`. This means `appDestinations` must
                            // list tabs in the enum's declaration order, or the wrong tab is
                            // selected.
                            BabyLogNavigationBar(
                                destinations = appDestinations,
                                selectedIndex = tab.ordinal,
                                onSelected = { index ->
                                    val tabValue: AppTab = AppTab.entries[index]
                                    if (tabValue != tab && (tabValue == AppTab.ME || togetherState.value.active)) {
                                        // A visible snackbar is handled only when the tab really
                                        // changes and the target is ME or together is active. For
                                        // example, going HOME to TIMELINE with together inactive
                                        // keeps any snackbar. `tabName` is written in every case,
                                        // including reselecting the current tab.
                                        var data = snackbar.currentSnackbarData
                                        if (data != null) {
                                            // An undo snackbar stays visible across tab switches.
                                            data = if (data.visuals.actionLabel == "撤销") null else data
                                            // The undo label was mapped to null above, so only
                                            // non-undo snackbars are dismissed here.
                                            data?.dismiss()
                                        }
                                    }
                                    tabName.value = tabValue.name
                                }
                            )
                        }
                    }

                    // The baseline page needs a baby. With none selected, this destination
                    // composes nothing.
                    MePageDestination.BASELINE -> {
                        if (selected != null) {
                            BaselineWorkspace(
                                model,
                                cloudState.value,
                                selected,
                                { pageName.value = null }
                            )
                        }
                    }

                    MePageDestination.MODULES -> {
                        // The trailing callback reloads and reselects the current baby, if there
                        // is one, after record settings change. The middle lambda is the back
                        // action.
                        RecordSettingsWorkspace(model, { pageName.value = null }) { selected?.let { model.reloadAndSelect(it.id) } }
                    }

                    MePageDestination.ACTIVITY -> {
                        // The activity workspace accepts a null `selected`, unlike the baseline
                        // page.
                        FamilyActivityWorkspace(model, selected, { pageName.value = null })
                    }

                    MePageDestination.REMINDERS -> {
                        // Reminders receives only the model and the back action.
                        RemindersPage(model, { pageName.value = null })
                    }

                    MePageDestination.WIDGET_DISPLAY -> {
                        // Widget settings need the application's widget coordinator. Without the
                        // app instance, this destination cannot render.
                        if (telemetryApp != null) {
                            WidgetSettingsPage(
                                telemetryApp.widgetCoordinator,
                                { pageName.value = null }
                            )
                        } else {
                            // With no app instance, the effect runs once when this branch enters
                            // composition and clears `pageName`, which returns to the main layout.
                            // The state write happens in the effect rather than during
                            // composition.
                            LaunchedEffect(Unit) {
                                pageName.value = null
                            }
                        }
                    }

                    MePageDestination.PRIVACY -> {
                        // The key includes the nullable baby id, so the privacy page resets when
                        // the selection changes or is cleared, as well as on a new auth
                        // generation.
                        key(authGeneration, selected?.id) {
                            PrivacyDataPage(
                                model,
                                cloudState.value,
                                selected,
                                onPrivacy,
                                { pageName.value = null }
                            )
                        }
                    }

                    MePageDestination.SYNC -> {
                        // The sync page, also reached from the capsule, gets the current cloud
                        // state and a back action that clears `pageName`.
                        SyncPage(model, cloudState.value, { pageName.value = null })
                    }
                }
            }
        }
    }
}
