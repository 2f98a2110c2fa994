/*
 * Builds the food archive subpage: a reloadable box around a scrolling column that hosts
 * SolidFoodWorkspace. Values and callbacks captured at construction are combined with
 * FoodController queries to produce the workspace's profile, visible events, write flag and
 * per-event review check, while most actions go straight to controller methods. The top-level
 * canReview function supplies the baby, editability, deletion and verification part of that review
 * check.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.food.FoodController
import com.briteto.babylog.cloud.food.FoodUiState
import com.briteto.babylog.cloud.food.SolidFoodWorkspace
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.RefreshableBox
import kotlinx.serialization.json.JsonObject

/**
 * Holds one snapshot of food UI state, baby, cloud state and permissions, plus the host callbacks;
 * the content only sees changed values through a new instance.
 */
internal class FreeInsightsSubpageContent(
    private val foodUi: FoodUiState,
    private val foodController: FoodController,
    private val baby: CloudBaby,
    private val state: CloudState,
    private val canWrite: Boolean,
    private val foodHasWriteRole: Boolean,
    private val actor: AuthState.SignedIn?,
    private val onAdd: (String) -> Unit,
    private val onRecordFoodSymptom: (String?) -> Unit,
    private val onEdit: (CloudEvent) -> Unit,
    private val onSaveFoodBackfill: (CoreEventDraft, String, () -> Unit) -> Unit,
    private val onSaveProfile: (CloudBaby, JsonObject, () -> Unit) -> Unit,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called where a ColumnScope receiver
     * is available, such as inside a Column.
     */
    @Composable
    fun ColumnScope.InsightsSubpageContent() {
        // Passes foodUi.loading as the box's busy state and a reload lambda remembered per
        // controller, so the same lambda instance survives recompositions until the controller
        // changes.
        RefreshableBox(
            foodUi.loading,
            remember(foodController) { { foodController.load(0) } },
            Modifier.fillMaxSize()
        ) {
            // Remembered so the scroll position survives recomposition; the testTag below lets UI
            // tests find this scroll container.
            val scroll = rememberScrollState()
            Column(
                Modifier.fillMaxSize().verticalScroll(scroll)
                    .padding(BabyLogSpacing.page)
                    .testTag("food-archive-scroll")
            ) {
                // Recomputed on every recomposition from the current baby, not remembered.
                val profile = foodController.displayProfile(baby)
                // Writing needs three gates at once: the host's canWrite, a write role, and
                // verified access. Reviewing an event also needs the UI not to be loading,
                // canReview to pass, and either an owner or admin role or authorship. For example,
                // role "editor" with an event whose recorded_by_user_id differs from the actor's
                // userId yields false. The check lambda is rebuilt whenever any of its remember
                // keys changes, including foodUi.
                SolidFoodWorkspace(
                    profile = profile,
                    events = foodController.visibleEvents(state),
                    historyExhausted = foodController.historyComplete,
                    uiState = foodUi,
                    canWrite = canWrite && foodHasWriteRole && foodController.accessVerified,
                    canReview = remember(
                        foodController, foodUi, foodHasWriteRole, canWrite, baby, state, actor
                    ) {
                        // Owners and admins may review any entry; others only their own.
                        { event: CloudEvent ->
                            foodController.accessVerified && !foodUi.loading &&
                                foodHasWriteRole && canReview(canWrite, baby, state, actor, event) &&
                                (setOf("owner", "admin").contains(foodUi.role) ||
                                    event.raw.text("recorded_by_user_id") == actor?.userId)
                        }
                    },
                    onAdd = remember(onAdd) { { onAdd("solid") } },
                    onAddReaction = onRecordFoodSymptom,
                    onEdit = onEdit,
                    onSaveBackfill = onSaveFoodBackfill,
                    onAddFood = remember(foodController) { foodController::addDish },
                    onRemoveFood = remember(foodController) { foodController::removeDish },
                    onTrySuggestion = remember(foodController) { foodController::saveSuggestionTrial },
                    onSetSuggestionStatus = remember(foodController) { foodController::setSuggestionStatus },
                    onAcknowledge = remember(foodController) { foodController.acknowledgeAction() },
                    onLinkSymptom = remember(foodController) { foodController.linkSymptomAction() },
                    onSaveProfile = onSaveProfile,
                )
            }
        }
    }
}

/** A record of this baby that the signed-in writer may open from the food archive. */
internal fun canReview(canWrite: Boolean, baby: CloudBaby, state: CloudState, actor: AuthState.SignedIn?, event: CloudEvent): Boolean =
    canWrite && actor != null && event.babyId == baby.id && event.editable && !event.deleted && !state.requiresVerification
