package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.SolidFoodDefinition
import com.briteto.babylog.cloud.settings.sharedSettingsRevision
import com.briteto.babylog.ui.BabyLogCard
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * The solid-food archive: the stage, today's meals and foods under watch, observations still to
 * look at, common allergens and every food tried, each opening its details. Dialogs are driven by
 * saved ids, so an open one survives recreation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SolidFoodWorkspace(
    profile: CloudBaby,
    events: List<CloudEvent>,
    historyExhausted: Boolean,
    uiState: FoodUiState,
    canWrite: Boolean,
    canReview: (CloudEvent) -> Boolean,
    onAdd: () -> Unit,
    onAddReaction: (String?) -> Unit,
    onEdit: (CloudEvent) -> Unit,
    onSaveBackfill: (CoreEventDraft, String, () -> Unit) -> Unit,
    onAddFood: (CloudEvent, SolidFoodDefinition, () -> Unit) -> Unit,
    onRemoveFood: (CloudEvent, JsonObject, () -> Unit) -> Unit,
    onTrySuggestion: (SolidFoodDefinition, () -> Unit) -> Unit,
    onSetSuggestionStatus: (CloudEvent, JsonObject, String, Int?, () -> Unit) -> Unit,
    onAcknowledge: (Collection<String>) -> Unit = {},
    onLinkSymptom: (CloudEvent, String, () -> Unit) -> Unit = { _, _, done -> done() },
    onSaveProfile: (CloudBaby, JsonObject, () -> Unit) -> Unit = { _, _, done -> done() },
) {
    val now = remember(events) { Instant.now() }
    val archive = remember(events, profile.id, now) { foodArchive(events, profile.id, now) }
    val stage = foodStage(profile, archive.meals, now)
    val detail = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    val mealDetail = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    val observationId = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    val settings = rememberSaveable(profile.id) { mutableStateOf(false) }
    val query = rememberSaveable(profile.id) { mutableStateOf("") }
    val filter = rememberSaveable(profile.id) { mutableStateOf("all") }
    val allergen = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    val pending = archive.observations.filter { it.trigger.id !in uiState.acknowledged }
    Column(Modifier.testTag("solid-food-workspace"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BabyLogCard(content = SolidFoodWorkspaceStageContent(stage, uiState, profile, settings))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SolidFoodAddActions(canWrite, stage, uiState, onAdd, onAddReaction)(this)
        }
        if (pending.isNotEmpty()) {
            Text("待查看的时间接近记录", style = MaterialTheme.typography.titleMedium)
            Column { SolidFoodObservationButtons(pending, observationId, onAcknowledge)(this) }
        }
        Text("今天", style = MaterialTheme.typography.titleMedium)
        Column { SolidFoodSummary(now, archive, mealDetail, detail)(this) }
        Text("常见过敏原", style = MaterialTheme.typography.titleMedium)
        Column { AllergenFoodSection(archive, allergen) }
        val visible = archive.foods.filter { food ->
            (allergen.value == null || food.definition.allergen == allergen.value) &&
                (query.value.isBlank() || food.definition.name.contains(query.value.trim(), ignoreCase = true)) &&
                when (filter.value) {
                    "watching" -> food.status == FoodStatus.WATCHING
                    "reaction" -> food.reactionCount > 0
                    "allergen" -> food.definition.allergen != null
                    else -> true
                }
        }
        Column { FoodArchiveSection(query, filter, visible, archive, detail) }
        if (!historyExhausted) Text("较早的辅食记录尚未全部读取，档案只包含已读取的记录。", style = MaterialTheme.typography.bodySmall)
        uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    archive.foods.firstOrNull { it.key == detail.value }?.let { food ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { detail.value = null }) { Text("关闭") } },
            title = { Text(food.definition.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()).testTag("food-detail")) {
                    SolidFoodWorkspaceContent(food, canWrite, now, detail, onAddReaction, archive, food.key, canReview, onEdit, observationId, uiState)
                }
            },
        )
    }
    archive.meals.firstOrNull { it.id == mealDetail.value }?.let { meal ->
        AlertDialog(
            onDismissRequest = { mealDetail.value = null },
            confirmButton = { TextButton(onClick = { mealDetail.value = null }) { Text("关闭") } },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), content = SolidFoodWorkspaceMealDialogContent(meal, canReview, mealDetail, onEdit)) },
        )
    }
    if (observationId.value != null) {
        val items = if (observationId.value == "all") pending else archive.observations.filter { it.trigger.id == observationId.value }
        val mealId = remember(observationId.value) { mutableStateOf<String?>(null) }
        val selectedId = remember(observationId.value) { mutableStateOf(observationId.value.takeIf { it != "all" }) }
        val unrelated = remember(observationId.value) { mutableStateOf(false) }
        val dismiss = { observationId.value = null }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {},
            dismissButton = { TextButton(onClick = dismiss) { Text("返回") } },
            title = { Text("时间接近的记录") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    with(FoodObservationDialogContent(items, canReview, uiState.error, uiState.loading, mealId, onLinkSymptom, dismiss, onAcknowledge, selectedId, unrelated)) { Content() }
                }
            },
        )
    }
    if (settings.value) {
        val hasDate = rememberSaveable { mutableStateOf(stage.start != null) }
        val date = rememberSaveable { mutableStateOf(stage.start?.toString().orEmpty()) }
        val texture = rememberSaveable { mutableStateOf(stage.texture.orEmpty()) }
        val editDate = rememberSaveable { mutableStateOf(false) }
        val editTexture = rememberSaveable { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        val editable = uiState.role in setOf("owner", "admin") && !uiState.loading
        AlertDialog(
            onDismissRequest = { settings.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { settings.value = false }) { Text("取消") } },
            title = { Text("辅食阶段") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    FoodStageDialogContent(
                        profile, profile.raw, stage, editable, profile.raw.sharedSettingsRevision() != null,
                        uiState.profile?.let { it.raw != profile.raw } == true, editable, uiState.loading, uiState.error,
                        hasDate, date, texture, editDate, editTexture, error, { settings.value = false },
                    ) { baby, patch -> onSaveProfile(baby, patch) { settings.value = false } }
                }
            },
        )
    }
}
