/*
 * Decides what the signed-in cloud area shows and layers its sheets and dialogs. CloudApp chooses
 * the login screen, the account privacy confirmation or the workspace from the session and
 * acceptance flows. CloudWorkspace keeps its navigation flags in state keyed by the sign-in
 * generation, so a new sign-in starts them over. Three effects react to that generation, to tab
 * changes and to together widget commands. It then builds and runs the workspace content and draws
 * the baby sheet, pair picker, onboarding sheet and logout dialog above it. The smaller
 * composables supply the banners, the verification panel, the empty workspace and the baby list.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.setValue
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.EmptyState
import com.briteto.babylog.ui.PageTitle
import com.briteto.babylog.ui.SettingsGroup
import com.briteto.babylog.ui.StatusBanner
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BabyLogTheme
import com.briteto.babylog.ui.NavDestination
import com.briteto.babylog.ui.PrimaryActionButton
import java.time.LocalDate

/** The bottom bar's items, in AppTab declaration order: the bar reads its index back through AppTab.entries. */
internal val appDestinations: List<NavDestination> = AppTab.entries.map { NavDestination(it.title, it.icon, it.tag) }

/**
 * The signed-in family cloud: the login screen while signed out, the account's privacy
 * confirmation until it is bound, then the tabbed workspace. Local records open through
 * [onOpenLocal]; the Me page offers them only when [canPropagateLocalImportAncestor] says a local
 * workspace exists.
 */
@Composable
internal fun CloudApp(
    viewModel: CloudViewModel,
    onOpenPrivacy: () -> Unit,
    onOpenLocal: () -> Unit,
    canPropagateLocalImportAncestor: Boolean,
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state, and every new value recomposes this function.
    val session by viewModel.session.collectAsStateWithLifecycle()
    val login by viewModel.login.collectAsStateWithLifecycle()
    val accepted by viewModel.accountPrivacyAccepted.collectAsStateWithLifecycle()
    // Any session that is not SignedIn becomes null here, so every other auth state falls through
    // to the login screen.
    val signedIn = session as? AuthState.SignedIn
    // The branches are checked in order, so acceptance is only looked at after the session is
    // known to be signed in.
    when {
        signedIn == null -> LoginScreen(viewModel, login, onOpenPrivacy, onOpenLocal)
        !accepted -> AccountPrivacyConfirmation(viewModel, onOpenPrivacy)
        else -> CloudWorkspace(
            viewModel,
            signedIn.generation,
            login,
            onOpenPrivacy,
            onOpenLocal.takeIf { canPropagateLocalImportAncestor },
        )
    }
}

/**
 * The cloud notice was acknowledged on this device; this binds it to the account that signed in
 * (PrivacyConsentScreen takes only the local-records scope). Declining signs out.
 */
@Composable
private fun AccountPrivacyConfirmation(model: CloudViewModel, onPrivacy: () -> Unit) {
    // Only the notice field of the work state is used on this screen.
    val work by model.work.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("cloud-account-privacy").padding(horizontal = BabyLogSpacing.page),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
    ) {
        PageTitle("确认隐私说明")
        Text("这个账号的宝宝资料会同步到云端，家人可以一起查看和记录。继续前请确认你已阅读《宝记隐私与儿童资料说明》。", color = BabyLogTheme.colors.secondaryText)
        TextButton(onClick = onPrivacy) { Text("查看隐私说明") }
        // The notice is shown with the error tone, so a failed acceptance can be reported above
        // the buttons.
        work.notice?.let { StatusBanner(it, tone = BannerTone.ERROR) }
        // Once acceptance succeeds and the accepted flow turns true, CloudApp recomposes into the
        // workspace.
        PrimaryActionButton("同意并继续", model::acceptAccountPrivacy, Modifier.fillMaxWidth().testTag("cloud-account-privacy-accept"))
        // Declining logs out, so the session stops being SignedIn and CloudApp returns to the
        // login screen.
        TextButton(onClick = model::logout, modifier = Modifier.fillMaxWidth().testTag("cloud-account-privacy-decline")) { Text("不同意并退出登录") }
    }
}

/**
 * Every piece of the workspace's navigation lives here: the tab, the Me page, the family and
 * profile pages, admission, the baby sheet and the together pair picker. They are saveable, so
 * they survive configuration changes, and they start over for each sign-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CloudWorkspace(
    model: CloudViewModel,
    authGeneration: Long,
    login: LoginUiState,
    onPrivacy: () -> Unit,
    onOpenLocal: (() -> Unit)?,
) {
    // These are kept as State holders rather than delegated values, because the effect helpers and
    // the content read .value themselves.
    val cloudState = model.cloud.collectAsStateWithLifecycle()
    val work = model.work.collectAsStateWithLifecycle()
    val togetherState = model.together.state.collectAsStateWithLifecycle()
    val togetherWidgetCommand = model.togetherWidgetCommand.collectAsStateWithLifecycle()
    // The tab is stored by its enum name so it can be saved, and it is turned back into an AppTab
    // below.
    val tabName = rememberSaveable(authGeneration) { mutableStateOf(AppTab.HOME.name) }
    val pageName = rememberSaveable(authGeneration) { mutableStateOf<String?>(null) }
    val familyOpen = rememberSaveable(authGeneration) { mutableStateOf(false) }
    val admission = rememberSaveable(authGeneration) { mutableStateOf(false) }
    val babySheet = rememberSaveable(authGeneration) { mutableStateOf(false) }
    val pairPickerOpen = rememberSaveable(authGeneration) { mutableStateOf(false) }
    // These use plain remember, so they are lost when the activity is recreated, unlike the
    // saveable flags above, and they also reset for each new auth generation.
    val profile = remember(authGeneration) { mutableStateOf<CloudBaby?>(null) }
    val togetherRecordOverlayOpen = remember(authGeneration) { mutableStateOf(false) }
    val singleRecordOverlayOpen = remember(authGeneration) { mutableStateOf(false) }
    val awaitingCrossTabGuardId = remember(authGeneration) { mutableStateOf<Long?>(null) }
    // This one has no key, so it carries over from one sign-in to the next while the composable
    // stays in place.
    val lastObservedTab = remember { mutableStateOf(AppTab.HOME) }
    val snackbar = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()
    val recordTabState = rememberSaveableStateHolder()
    // The cast yields null if the application is not a BabyLogApplication.
    val telemetryApp = LocalContext.current.applicationContext as? BabyLogApplication
    val state = cloudState.value
    // Null when no baby is selected or when the selected id matches none of the loaded babies.
    val selected = state.babies.firstOrNull { it.id == state.selectedBabyId }
    val tab = AppTab.valueOf(tabName.value)
    // Two babies enter together mode at once; more than two ask which pair first.
    val enterTogetherFromSwitcher: () -> Unit = {
        babySheet.value = false
        if (state.babies.size == 2) model.enterTogether(state.babies.map { it.id }) else pairPickerOpen.value = true
    }
    // editProfile stores the baby that was selected during this composition. localRecords is null
    // when the local workspace is not offered.
    val meActions = MeActions(
        open = { pageName.value = it.name },
        switchBaby = { babySheet.value = true },
        editProfile = { profile.value = selected },
        family = { familyOpen.value = true },
        localRecords = onOpenLocal,
    )
    // The reset effect restarts whenever the auth generation or the verification requirement
    // changes.
    LaunchedEffect(authGeneration, state.requiresVerification) {
        cloudWorkspaceResetEffect(profile, familyOpen, cloudState, admission, babySheet, pairPickerOpen, pageName)
    }
    // The effect is keyed on the tab, so it runs once for each tab change and is cancelled if the
    // tab changes again before it finishes.
    LaunchedEffect(tab) { cloudWorkspaceTabEffect(tab, snackbar, lastObservedTab, togetherState) }
    // The command effect restarts when a new widget command arrives or together mode turns on or
    // off, and it gets the navigation holders so it can rewrite them.
    LaunchedEffect(togetherWidgetCommand.value, togetherState.value.active) {
        cloudWorkspaceCommandEffect(
            model, togetherWidgetCommand, awaitingCrossTabGuardId, togetherState, tabName, pageName,
            babySheet, pairPickerOpen, admission, profile, familyOpen,
        )
    }
    // The trailing call runs the content object right away with the arguments it was built from.
    CloudWorkspaceContent(
        showFamily = familyOpen.value,
        selected = selected,
        authGeneration = authGeneration,
        model = model,
        pageName = pageName,
        editingProfile = profile.value,
        showAdmission = admission.value,
        page = pageName.value?.let(MePageDestination::valueOf),
        telemetryApp = telemetryApp,
        onPrivacy = onPrivacy,
        familyOpen = familyOpen,
        cloudState = cloudState,
        profile = profile,
        admission = admission,
        tab = tab,
        togetherState = togetherState,
        tabName = tabName,
        snackbar = snackbar,
        work = work,
        login = login,
        meActions = meActions,
        snackbarScope = snackbarScope,
        pairPickerOpen = pairPickerOpen,
        babySheet = babySheet,
        enterTogetherFromSwitcher = enterTogetherFromSwitcher,
        recordTabState = recordTabState,
        togetherRecordOverlayOpen = togetherRecordOverlayOpen,
        singleRecordOverlayOpen = singleRecordOverlayOpen,
    )()
    // The sheet stays in composition only while the flag is true, and a dismiss gesture clears the
    // flag.
    if (babySheet.value) {
        ModalBottomSheet(onDismissRequest = { babySheet.value = false }, containerColor = BabyLogTheme.colors.panelSurface) {
            Column {
                BabySheetContent(
                    state = state,
                    onSelect = { id -> babySheet.value = false; model.select(id) },
                    onAdd = { babySheet.value = false; admission.value = true },
                    togetherEnabled = togetherState.value.enabled,
                    togetherActive = togetherState.value.active,
                    onEnterTogether = enterTogetherFromSwitcher,
                )
            }
        }
    }
    // Confirming closes the picker only if enterTogether returns true, so the picker stays open
    // after a refused pair. Dismissing always closes it.
    if (pairPickerOpen.value) {
        TogetherPairPicker(state.babies, { ids -> if (model.enterTogether(ids)) pairPickerOpen.value = false }) { pairPickerOpen.value = false }
    }
    // The onboarding sheet shows while the together state holds pair ids, and the babies keep
    // their order from the state's list, not the order of the ids.
    togetherState.value.onboardingPairIds?.let { pairIds ->
        TogetherOnboardingSheet(
            babies = state.babies.filter { it.id in pairIds },
            ownerName = null,
            colors = BabyLogTheme.colors,
            onAuthorize = { model.acceptTogetherOnboarding(pairIds) },
            onDismiss = { model.chooseSingleFromTogetherOnboarding(pairIds) },
            submitting = togetherState.value.writing,
        )
    }
    // Logging out with unsynced writes or a running nursing timer asks first.
    work.value.logoutPendingCount?.let { pending ->
        LogoutConfirmDialog(pending, work.value.logoutHasNursingTimer, model::logout, model::cancelLogout)
    }
}

/** Picks the two babies of a together pair; the choice goes to [onConfirm] in the order picked. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TogetherPairPicker(babies: List<CloudBaby>, onConfirm: (List<String>) -> Unit, onDismiss: () -> Unit) {
    // The picked ids are remembered only while the picker is shown, so reopening it starts with
    // nothing picked.
    val selectedIds = remember { mutableStateOf(emptyList<String>()) }
    val colors = BabyLogTheme.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.panelSurface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = BabyLogSpacing.page).padding(bottom = 24.dp).testTag("together-pair-picker"),
            verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
        ) {
            Text("选择两位宝宝一起照顾")
            // Today's date is read on each composition and handed to the row content.
            with(TogetherPairPickerRowContent(babies, selectedIds, colors, LocalDate.now())) { Content() }
            // Confirm is enabled only when exactly two ids are picked.
            PrimaryActionButton("一起照顾", { onConfirm(selectedIds.value) }, Modifier.fillMaxWidth().testTag("together-pair-confirm"), enabled = selectedIds.value.size == 2)
        }
    }
}

/**
 * The dialog text joins one line per reason. With 3 pending writes and no timer only the unsynced
 * line appears, and with 0 pending and no timer the joined text is empty, so the general sign-in
 * message is used.
 */
@Composable
private fun LogoutConfirmDialog(pending: Int, hasTimer: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("退出登录？") },
        text = {
            Text(
                listOfNotNull(
                    "还有 $pending 项修改未同步，退出后会从这台设备清除。".takeIf { pending > 0 },
                    "正在进行的亲喂计时会被清除。".takeIf { hasTimer },
                ).joinToString("\n").ifEmpty { "退出后需要重新登录才能查看云端记录。" },
            )
        },
        confirmButton = { TextButton(onClick = onConfirm, modifier = Modifier.testTag("cloud-logout-confirm")) { Text("退出登录") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The workspace's standing messages above every tab: being offline, the cloud's last failure
 * (verification has its own panel) and the last action's error or notice.
 */
@Composable
internal fun WorkspaceBanners(cloud: CloudState, work: CloudWorkUiState) {
    // Banners appear in a fixed order: offline warning, cloud failure, work error, then notice. A
    // verification failure is left out because VerificationPanel shows it.
    val messages = listOfNotNull(
        ("离线中：新的记录会先保存在这台设备，联网后自动同步。" to BannerTone.WARNING).takeIf { cloud.offline },
        cloud.error?.takeIf { it != CloudFailure.VERIFICATION_REQUIRED }?.let { it.message() to BannerTone.ERROR },
        work.error?.let { it to BannerTone.ERROR },
        work.notice?.let { it to BannerTone.INFO },
    )
    // Returning early means no padded, empty column takes up space when there is nothing to show.
    if (messages.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = BabyLogSpacing.page, vertical = BabyLogSpacing.sm).testTag("workspace-banners"),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm),
    ) {
        messages.forEach { (message, tone) -> StatusBanner(message, tone = tone) }
    }
}

/** Shown in place of the records while the selected baby's access must be checked online again. */
@Composable
internal fun VerificationPanel(model: CloudViewModel, cloud: CloudState) {
    Column(
        Modifier.fillMaxSize().padding(BabyLogSpacing.page).testTag("cloud-verification"),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
    ) {
        StatusBanner(CloudFailure.VERIFICATION_REQUIRED.message(), tone = BannerTone.WARNING)
        // Retry is disabled while a load is running or the device is offline.
        PrimaryActionButton("联网核对", model::retry, Modifier.fillMaxWidth().testTag("cloud-verify-retry"), enabled = !cloud.loading && !cloud.offline)
    }
}

/**
 * The workspace with no baby selected: still loading, the account's babies to enter, or an
 * account with no baby yet, which can add one or join a family with an invite code.
 */
@Composable
internal fun EmptyCloudWorkspace(
    cloud: CloudState,
    onJoin: (String, String, String) -> Unit,
    onAdd: () -> Unit,
    onEnter: (String) -> Unit,
    togetherEnabled: Boolean,
    togetherActive: Boolean,
    onEnterTogether: () -> Unit,
) {
    // The join fields are saveable, so typed text survives recreation of the activity.
    var code by rememberSaveable { mutableStateOf("") }
    var babyName by rememberSaveable { mutableStateOf("") }
    var relationship by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = BabyLogSpacing.page).padding(bottom = 24.dp).testTag("cloud-empty"),
        verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.md),
    ) {
        when {
            // The spinner shows only while the first baby load is running. A reload after babies
            // have loaded keeps showing the list or the empty state.
            cloud.loading && !cloud.babiesLoaded -> CircularProgressIndicator(Modifier.testTag("cloud-babies-loading"))
            cloud.babies.isNotEmpty() -> {
                PageTitle("选择宝宝")
                BabyList(cloud, onEnter, onAdd, Modifier, togetherEnabled, togetherActive, onEnterTogether)
            }
            else -> {
                EmptyState("添加第一位宝宝", subtitle = "新建宝宝档案，或用家人给的邀请码加入家庭。", action = {
                    PrimaryActionButton("添加宝宝", onAdd, Modifier.testTag("cloud-add-baby"), enabled = !cloud.loading && !cloud.offline && cloud.babiesLoaded)
                })
                SettingsGroup(title = "用邀请码加入") {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.sm)) {
                        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth().testTag("join-code"), label = { Text("邀请码") }, singleLine = true, enabled = !cloud.loading)
                        OutlinedTextField(babyName, { babyName = it }, Modifier.fillMaxWidth().testTag("join-baby-name"), label = { Text("宝宝姓名") }, singleLine = true, enabled = !cloud.loading)
                        OutlinedTextField(relationship, { relationship = it }, Modifier.fillMaxWidth().testTag("join-relationship"), label = { Text("你和宝宝的关系") }, singleLine = true, enabled = !cloud.loading)
                        // Joining requires a code and a baby name that are not blank, while the
                        // relationship may be left empty.
                        PrimaryActionButton(
                            "加入家庭",
                            { onJoin(code, babyName, relationship) },
                            Modifier.fillMaxWidth().testTag("join-submit"),
                            enabled = !cloud.loading && !cloud.offline && code.isNotBlank() && babyName.isNotBlank(),
                        )
                    }
                }
            }
        }
    }
}

/** The account's babies, the together entry and the add / join row, in one settings group. */
@Composable
internal fun BabyList(
    state: CloudState,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    togetherEnabled: Boolean = false,
    togetherActive: Boolean = false,
    onEnterTogether: () -> Unit = {},
) {
    val colors = BabyLogTheme.colors
    SettingsGroup(modifier.testTag("cloud-baby-list")) {
        // The column content receives today's date along with the state and callbacks, and its
        // invoke draws the rows inside the group.
        with(BabyListColumnContent(state, togetherEnabled, colors, togetherActive, onEnterTogether, onAdd, onSelect, LocalDate.now())) { invoke() }
    }
}
