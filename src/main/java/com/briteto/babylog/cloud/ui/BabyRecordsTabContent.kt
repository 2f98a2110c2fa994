/*
 * Picks the screen content for the selected app tab. For the stats tab it builds the callbacks
 * that open editors, reviews, deletes and the meal-symptom chooser. Those callbacks work by
 * writing into MutableState holders that the caller owns and renders from. It also wraps every tab
 * in a telemetry composition local, so child content can tell whether entries are currently
 * exposed.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.growth.VaccinePlan
import com.briteto.babylog.cloud.growth.recordSeed
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.GrowthMilestonePreset
import com.briteto.babylog.telemetry.ui.LocalTelemetryEntriesExposed
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Most parameters are hoisted state holders. Reading their values here recomposes this function
 * when they change, and writing them changes what the caller shows.
 */
@Composable
internal fun BabyRecordsTabContent(parentEntriesExposed: Boolean, editorType: MutableState<String?>, reviewing: MutableState<CloudEvent?>, deleting: MutableState<CloudEvent?>, timerSheet: MutableState<Boolean>, choosingFoodSymptom: MutableState<Boolean>, confirmingLongTimerId: MutableState<String?>, tab: AppTab, model: CloudViewModel, state: CloudState, work: CloudWorkUiState, baby: CloudBaby, actions: RecordActions, initialEditorData: MutableState<String?>, initialEditorTime: MutableState<String?>, initialEditorNotes: MutableState<String?>, initialMilkMethodKey: MutableState<String?>, prefillRecentBottleAmount: MutableState<Boolean>, initialDiaperType: MutableState<String?>, wakeUp: MutableState<Boolean>, openedRaw: MutableState<String?>, editorLaunchNonce: MutableState<Long>, initialSymptomType: MutableState<String?>, initialMealLink: MutableState<String?>, onEditProfile: (() -> Unit), pendingMealLink: MutableState<String?>, flash: MutableState<Pair<String, Int>?>, snackbar: SnackbarHostState, scope: CoroutineScope) {
    // Entries stay exposed only while no editor, review, delete, timer or symptom overlay is open.
    val entriesExposed = parentEntriesExposed &&
        editorType.value == null &&
        reviewing.value == null &&
        deleting.value == null &&
        !timerSheet.value &&
        !choosingFoodSymptom.value &&
        confirmingLongTimerId.value == null
    // Content below this point reads entriesExposed through LocalTelemetryEntriesExposed. It is
    // recomputed on each recomposition, so opening any overlay flips it to false for every tab.
    CompositionLocalProvider(LocalTelemetryEntriesExposed provides entriesExposed) {
    when (tab) {
        // Only the current value of flash is passed, so HomeTab cannot clear or replace the flash
        // itself.
        AppTab.HOME -> HomeTab(model, state, work, baby, actions, flash.value)
        AppTab.TIMELINE -> TimelineTab(model, state, work, baby, actions)
        AppTab.STATS -> {
            val onAdd = actions.add
            // The model receives a handler built from the editor state holders, so reviewing a
            // growth event can preload and open the editor.
            val onGrowthReview: (CloudEvent) -> Unit = { event ->
                model.reviewGrowthEvent(event, babyRecordsGrowthReview(model, initialEditorData, initialEditorTime, initialEditorNotes, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, openedRaw, editorLaunchNonce, editorType))
            }
            // openedRaw is cleared so the editor opens a new record rather than an existing one.
            // The plan's seed is stored as a JSON string, and editorType is set last, after the
            // seed data is in place.
            val onPlanVaccine: (VaccinePlan) -> Unit = { plan ->
                model.clearError(); openedRaw.value = null; initialEditorData.value = plan.recordSeed().toString(); editorType.value = "vaccine"
            }
            // The same model review path is reused with a handler that only marks the event for
            // the delete overlay.
            val onDeleteEvent: (CloudEvent) -> Unit = { event -> model.reviewGrowthEvent(event) { deleting.value = it } }
            // Every editor field is reset before seeding, so no values from an earlier editor
            // carry over. A preset becomes JSON with its title, id and category, and
            // milestone_is_custom is false. A null preset leaves the data null, which opens a
            // blank milestone editor.
            val onUsePreset: (GrowthMilestonePreset?) -> Unit = { preset -> closeEditor(editorType, openedRaw, initialEditorData, initialEditorTime, initialEditorNotes, initialSymptomType, initialMealLink, initialMilkMethodKey, prefillRecentBottleAmount, initialDiaperType, wakeUp, editorLaunchNonce); initialEditorData.value = preset?.let { buildJsonObject { put("title", JsonPrimitive(it.title)); put("milestone_preset_id", JsonPrimitive(it.id)); put("milestone_category", JsonPrimitive(it.category)); put("milestone_is_custom", JsonPrimitive(false)) }.toString() }; editorType.value = "milestone" }
            // Only the owner role gets a profile-edit callback; every other role gets null.
            val onEditProfileIfOwner = if (state.role == "owner") onEditProfile else null
            val onProfileActionClicked = profileAction(model)
            // The draft is saved under the given id, with both middle arguments passed as null.
            val onSaveRecord: (CoreEventDraft, String, () -> Unit) -> Unit = { draft, id, done -> model.save(draft, id, null, null, done = done) }
            // The activity id, which may be null, is stored before the chooser opens, so the
            // chooser can read it.
            val onAutoLinkMealSymptom: (String?) -> Unit = { activityId ->
                pendingMealLink.value = activityId
                choosingFoodSymptom.value = true
            }
            val onReviewingChanged: (CloudEvent) -> Unit = { reviewing.value = it }
            FreeInsightsWorkspace(model, state, baby, onAdd, onGrowthReview, onPlanVaccine, onDeleteEvent, onUsePreset, onEditProfileIfOwner, onProfileActionClicked, onSaveRecord, onAutoLinkMealSymptom, onReviewingChanged, snackbar, scope)
        }
        // The ME tab renders nothing from here.
        AppTab.ME -> Unit
    }
    }
}
