/*
 * Shows the baseline completion screen for one baby and connects it to the growth controller, the
 * cloud view model and its repository. The screen's flags come from the controller's access check,
 * the paged history state and the vaccine plan state. A staleness check compares the session and
 * selection captured by the caller with the current ones. Refresh reloads both history and plans,
 * and back sets the growth page to "overview". The birth-date check reads one day's snapshot and
 * reports whether any measurement holds a positive size.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.baseline.BabyBaselineCompletionScreen
import com.briteto.babylog.cloud.baseline.BaselinePersistence
import com.briteto.babylog.cloud.baseline.BaselineSaveItem
import com.briteto.babylog.cloud.growth.FreeGrowthController
import com.briteto.babylog.cloud.growth.GrowthHistoryUiState
import com.briteto.babylog.cloud.growth.VaccinePlansUiState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.text
import java.time.ZoneId

/**
 * isActor is passed as a lambda rather than a Boolean, so the screen can re-check at any moment
 * that the user, session generation, session id, selected baby and repository selection version
 * still match. A sign-out or baby switch after composition then makes it false.
 */
@Composable
internal fun FreeInsightsBaselineCompletion(
    controller: FreeGrowthController,
    cloudState: CloudState,
    plans: VaccinePlansUiState,
    canWrite: Boolean,
    baby: CloudBaby,
    model: CloudViewModel,
    actor: AuthState.SignedIn?,
    selectionVersion: Long,
    onSaveBaseline: suspend (BaselineSaveItem) -> Boolean,
    growthPageState: MutableState<String>,
    baselinePersistence: BaselinePersistence,
    historyState: State<GrowthHistoryUiState>,
) {
    // Still the same signed-in session, the same selected baby and no pending verification.
    val isActor = {
        val current = model.session.value as? AuthState.SignedIn
        actor != null &&
            current != null &&
            current.userId == actor.userId &&
            current.generation == actor.generation &&
            current.sessionId == actor.sessionId &&
            model.cloud.value.selectedBabyId == baby.id &&
            model.repository.selectionVersion == selectionVersion &&
            !model.cloud.value.requiresVerification
    }
    // historyComplete is true only when access is verified, every history page is loaded (hasMore
    // false), neither history nor plans reported an error, and plans are not loading. canWrite is
    // also held false while history is loading.
    BabyBaselineCompletionScreen(
        baby = baby,
        events = controller.visibleEvents(cloudState),
        recordsAvailable = plans.plans.isNotEmpty(),
        historyComplete =
            controller.accessVerified &&
                !historyState.value.hasMore &&
                historyState.value.error == null &&
                plans.error == null &&
                !plans.loading,
        canWrite = controller.accessVerified && canWrite && !historyState.value.loading,
        isCurrent = isActor,
        onSave = onSaveBaseline,
        onRefresh = {
            controller.loadHistory()
            controller.loadPlans()
        },
        onBack = {
            growthPageState.value = "overview"
        },
        onCheckBirth = { date ->
            val snapshot =
                model.repository.loadDaySnapshot(
                    baby.id,
                    date,
                    ZoneId.systemDefault(),
                )
            if (snapshot == null || snapshot.truncated) {
                // null is kept apart from false: a missing or truncated snapshot may leave out
                // events, so it cannot prove there was no birth measurement.
                null
            } else {
                // A value only counts if it parses to a number above zero. For example, height_cm
                // "48.5" gives true, while a missing key, "0" or non-numeric text all fall back to
                // 0.0 and do not count.
                snapshot.events.any { event ->
                    event.type == "measurement" &&
                        listOf(
                            "height_cm",
                            "weight_kg",
                            "head_circumference_cm",
                        ).any { key ->
                            (text(event.data, key)?.toDoubleOrNull() ?: 0.0) > 0.0
                        }
                }
            }
        },
        persistence = baselinePersistence,
        onSaveFailure = { model.repository.state.value.error },
    )
}
