/*
 * Builds the baseline-completion workspace for one baby and hands it to
 * BabyBaselineCompletionScreen. History and plans come from the view model's growth controller and
 * are reloaded whenever the baby or the selection version changes. The callbacks built here let
 * the screen save items through the repository, refresh data, check a day for measurements and
 * test whether the workspace is still current. Draft persistence and saveable UI state are both
 * keyed by environment, user, session and baby, so a change in any of them gives separate state.
 */
package com.briteto.babylog.cloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import com.briteto.babylog.cloud.baseline.BabyBaselineCompletionScreen
import com.briteto.babylog.cloud.baseline.BaselineBatchScope
import com.briteto.babylog.cloud.baseline.BaselinePersistence
import com.briteto.babylog.cloud.baseline.BaselineSaveItem
import com.briteto.babylog.cloud.baseline.baselineBatchStore
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.text
import java.time.LocalDate
import java.time.ZoneId

@Composable fun BaselineWorkspace(model: CloudViewModel, state: CloudState, baby: CloudBaby, onBack:()->Unit){
    // Back is always intercepted and routed to onBack.
    BackHandler(enabled = true, onBack = onBack)
    val controller = model.freeGrowth; val history by controller.history.collectAsState(); val plans by controller.plans.collectAsState()
    // Identity and selection version are captured here so that isCurrent can later compare them
    // with fresh reads and spot a switch of account or selection.
    val identity = model.repository.gateway.identity(); val selectionVersion = model.repository.selectionVersion
    val context = LocalContext.current.applicationContext
    val store = remember(context, model.featureEnvironment) { baselineBatchStore(context, model.featureEnvironment) }
    // Drafts are only persisted while a non-blank session exists
    val persistence = remember(model.featureEnvironment, store, identity?.userId, identity?.sessionId, baby.id) { identity?.takeIf { it.sessionId.isNotBlank() }?.let { BaselinePersistence(BaselineBatchScope(model.featureEnvironment, it, baby.id), store) } }
    val volatile = rememberSaveableStateHolder()
    // Both loads run again on the same keys, so an unchanged baby and version do not trigger a
    // reload on recomposition.
    LaunchedEffect(baby.id, selectionVersion) { controller.loadHistory(); controller.loadPlans() }
    // Fields are joined by colons, so a null identity yields the text "null" for both user and
    // session in the key.
    val key = "${model.featureEnvironment}:${identity?.userId}:${identity?.sessionId}:${baby.id}"
    volatile.SaveableStateProvider(key) {
        // True while the workspace still matches the current account, selection and baby
        val isCurrent = remember(model,identity,selectionVersion,baby){{ model.repository.gateway.identity()==identity && model.repository.selectionVersion==selectionVersion && model.cloud.value.selectedBabyId==baby.id && !model.cloud.value.requiresVerification }}
        val save = remember<suspend (BaselineSaveItem) -> Boolean>(model){{ item -> model.repository.createOrConfirm(item.draft,item.id) }}
        val refresh = remember(controller){{ controller.loadHistory(); controller.loadPlans() }}
        // Null when the day could not be read completely
        val loadMeasurements = remember<suspend (LocalDate) -> Boolean?>(model,baby){{ observationDate -> model.repository.loadDaySnapshot(baby.id,observationDate,ZoneId.systemDefault())?.takeIf { !it.truncated }?.events?.any { event -> event.type=="measurement" && listOf("height_cm","weight_kg","head_circumference_cm").any { key -> text(event.data,key)?.toDoubleOrNull()?.takeIf { it>0 } != null } } }}
        // The error is read when the lambda is called, not captured at composition.
        val cloudSourceError = remember(model){{ model.repository.state.value.error }}
        // The ready flag needs history fully paged, no errors and plans not loading; editing needs
        // write permission, verified access and history not loading.
        BabyBaselineCompletionScreen(baby, controller.visibleEvents(state), plans.plans.isNotEmpty(), controller.accessVerified && !history.hasMore && history.error==null && plans.error==null && !plans.loading, state.canWrite && controller.accessVerified && !history.loading, isCurrent, save, refresh, onBack, loadMeasurements, persistence, cloudSourceError)
    }
}
