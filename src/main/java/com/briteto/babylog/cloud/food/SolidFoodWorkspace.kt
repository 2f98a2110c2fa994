/*
 * Builds a food archive from the loaded events and draws the workspace from it: a stage card, the
 * add actions, pending observations, today's summary, allergens and a filtered food list. Four
 * dialogs (food detail, meal detail, observations, stage settings) each open while their state is
 * set, and clear that state to close. Changes go out through the caller's callbacks, most of which
 * take a completion that closes the dialog. FoodHistoryActions keeps its edited backfill items as
 * saveable JSON text until saving. MealDishes turns one picker change into a single add or remove
 * call.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.SolidFoodDefinition
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.model.text
import com.briteto.babylog.cloud.records.SolidFoodPicker
import com.briteto.babylog.cloud.settings.sharedSettingsRevision
import com.briteto.babylog.ui.BabyLogCard
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The solid-food archive: the stage, today's meals and foods under watch, observations still to
 * look at, common allergens and every food tried, each opening its details. Dialogs are driven by
 * saved ids, so an open one survives recreation. A writer records a food's first try or backfills
 * its history from its details, and sets a meal's foods and their try status from the meal's.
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
    // Captured once per events list, so the archive and stage agree across recompositions; the
    // clock only moves forward when the events change.
    val now = remember(events) { Instant.now() }
    // Rebuilt only when the events, the baby or the captured time change, not on every filter or
    // query keystroke.
    val archive = remember(events, profile.id, now) { foodArchive(events, profile.id, now) }
    // Not remembered: the stage is recomputed each composition from the archive's meals and the
    // same captured time.
    val stage = foodStage(profile, archive.meals, now)
    // These saveable states are keyed on the profile id, so switching to another baby resets every
    // open dialog, search and filter to its initial value.
    val detail = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    val mealDetail = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    // Holds one trigger's id, or "all" to open every pending observation at once (see the dialog
    // below).
    val observationId = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    val settings = rememberSaveable(profile.id) { mutableStateOf(false) }
    val query = rememberSaveable(profile.id) { mutableStateOf("") }
    // Only "watching", "reaction" and "allergen" narrow the list; any other value, including
    // "all", keeps every food.
    val filter = rememberSaveable(profile.id) { mutableStateOf("all") }
    val allergen = rememberSaveable(profile.id) { mutableStateOf<String?>(null) }
    // Observations whose trigger id was acknowledged drop out of the pending list and its section.
    val pending = archive.observations.filter { it.trigger.id !in uiState.acknowledged }
    // Once an allergen or a search narrows the catalog, its foods not tried yet are listed too.
    val untried = if (allergen.value == null && query.value.isBlank()) emptyList() else SolidFoodCatalog.search(query.value)
        .filter { definition -> archive.foods.none { it.key == "catalog:${definition.id}" } }
        .map { TrackedFood("catalog:${it.id}", it, FoodStatus.UNTRIED, emptyList(), null, null, 0, 0, null, null) }
    // Untried catalog entries go after the tracked foods, so a food dialog can find either kind by
    // key.
    val listed = archive.foods + untried
    Column(Modifier.testTag("solid-food-workspace"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BabyLogCard(content = SolidFoodWorkspaceStageContent(stage, uiState, profile, settings))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // SolidFoodAddActions returns row content that is invoked here with this row as
            // receiver.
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
        // All three tests must pass. The query is trimmed and matched case-insensitively as a
        // substring, so " egg " matches a food named "Boiled Egg"; an allergen filter needs an
        // exact match on the definition's allergen.
        val visible = listed.filter { food ->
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
        // While older history is still unread, counts and statuses reflect only the events loaded
        // so far.
        if (!historyExhausted) Text("较早的辅食记录尚未全部读取，档案只包含已读取的记录。", style = MaterialTheme.typography.bodySmall)
        uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // The dialog exists only while the saved key matches a listed food; if that food leaves the
    // list, nothing shows even though the key stays set.
    listed.firstOrNull { it.key == detail.value }?.let { food ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { detail.value = null }) { Text("关闭") } },
            title = { Text(food.definition.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()).testTag("food-detail")) {
                    SolidFoodWorkspaceContent(food, canWrite, now, detail, onAddReaction, archive, food.key, canReview, onEdit, observationId, uiState)
                    // The close callback clears the detail key, so a successful try or backfill
                    // closes this dialog.
                    if (canWrite) FoodHistoryActions(food, uiState.loading, onTrySuggestion, onSaveBackfill) { detail.value = null }
                }
            },
        )
    }
    // Looked up among the archive's meals only, so an id for a meal no longer loaded shows no
    // dialog.
    archive.meals.firstOrNull { it.id == mealDetail.value }?.let { meal ->
        AlertDialog(
            onDismissRequest = { mealDetail.value = null },
            confirmButton = { TextButton(onClick = { mealDetail.value = null }) { Text("关闭") } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()).testTag("food-meal-detail")) {
                    SolidFoodWorkspaceMealDialogContent(meal, canReview, mealDetail, onEdit)(this)
                    // The dish editor appears only when the caller allows reviewing this
                    // particular meal.
                    if (canReview(meal)) MealDishes(meal, uiState.loading, onAddFood, onRemoveFood, onSetSuggestionStatus)
                }
            },
        )
    }
    // While this dialog is shown, its id is saved, so it reopens after recreation.
    if (observationId.value != null) {
        // With "all" the pending list is used; otherwise the single trigger is taken from every
        // observation, so it still opens after being acknowledged.
        val items = if (observationId.value == "all") pending else archive.observations.filter { it.trigger.id == observationId.value }
        // These three are plain remember keyed on the open id: they reset when another observation
        // opens and are not restored after recreation.
        val mealId = remember(observationId.value) { mutableStateOf<String?>(null) }
        // Preselects the opened trigger; for "all" nothing is preselected.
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
    // These states live inside this branch, so closing the dialog drops them and reopening seeds
    // them again from the current stage.
    if (settings.value) {
        val hasDate = rememberSaveable { mutableStateOf(stage.start != null) }
        val date = rememberSaveable { mutableStateOf(stage.start?.toString().orEmpty()) }
        val texture = rememberSaveable { mutableStateOf(stage.texture.orEmpty()) }
        val editDate = rememberSaveable { mutableStateOf(false) }
        val editTexture = rememberSaveable { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        // Only owner or admin roles may edit, and never while a request is loading.
        val editable = uiState.role in setOf("owner", "admin") && !uiState.loading
        AlertDialog(
            onDismissRequest = { settings.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { settings.value = false }) { Text("取消") } },
            title = { Text("辅食阶段") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Also passes whether the profile carries a shared settings revision and
                    // whether the loaded profile's raw data differs from this one; a finished save
                    // closes the dialog.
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

/**
 * A food's first try, while none is recorded, and its history backfill: one meal dated now whose
 * item carries the remembered range (or an unknown date) and any remembered reaction.
 */
@Composable
private fun ColumnScope.FoodHistoryActions(
    food: TrackedFood,
    busy: Boolean,
    onTrySuggestion: (SolidFoodDefinition, () -> Unit) -> Unit,
    onSaveBackfill: (CoreEventDraft, String, () -> Unit) -> Unit,
    close: () -> Unit,
) {
    // Separates these actions from the detail content above.
    HorizontalDivider()
    // The first-try button shows only while the food is untried.
    if (food.status == FoodStatus.UNTRIED) {
        Button({ onTrySuggestion(food.definition, close) }, Modifier.testTag("food-try-first"), enabled = !busy) { Text("记录第一次尝试") }
    }
    // A lambda, so each call builds a fresh draft dated at that moment: once to seed the fields,
    // and again when saving.
    val draft = { foodBackfillDraft(listOf(FoodBackfillSelection(food.definition.newFoodItem())), Instant.now()) }
    // Stored as JSON text so the saveable state can hold it; keyed by food, so each food keeps its
    // own unsaved edits.
    val items = rememberSaveable(food.key) { mutableStateOf(JsonArray(draft().data.foodItems()).toString()) }
    // Parsed back on every composition to feed the fields and the save.
    val current = Json.parseToJsonElement(items.value).jsonArray.map { it.jsonObject }
    // Each edit is serialized again, which recomposes with the new items.
    FoodHistoricalFields(current, !busy) { items.value = JsonArray(it).toString() }
    // Keeps the new draft's other data but replaces its food_items with the edited ones; each
    // click sends a new random UUID.
    Button(
        { draft().let { onSaveBackfill(it.copy(data = JsonObject(it.data + ("food_items" to JsonArray(current)))), UUID.randomUUID().toString(), close) } },
        Modifier.testTag("food-backfill-save"),
        enabled = !busy,
        content = BackfillButtonLabel(busy).content,
    )
}

/** A recorded meal's foods: each one's try status, and the catalog picker that adds or removes one. */
@Composable
private fun ColumnScope.MealDishes(
    meal: CloudEvent,
    busy: Boolean,
    onAddFood: (CloudEvent, SolidFoodDefinition, () -> Unit) -> Unit,
    onRemoveFood: (CloudEvent, JsonObject, () -> Unit) -> Unit,
    onSetStatus: (CloudEvent, JsonObject, String, Int?, () -> Unit) -> Unit,
) {
    // Read again on each composition, so after a save the list follows the updated meal.
    val items = meal.data.foodItems()
    // A food recorded twice in one meal is shown once, and a status change is sent with the first
    // matching item.
    items.distinctBy(::foodIdentity).forEach { item ->
        HorizontalDivider()
        Text(item.text("name").orEmpty(), style = MaterialTheme.typography.titleSmall)
        // The empty completion leaves the meal dialog open after a status change.
        FoodAttemptFields(item, !busy) { status, attempt -> onSetStatus(meal, item, status, attempt) {} }
    }
    HorizontalDivider()
    // The search text survives recreation per meal; the error does not.
    val query = rememberSaveable(meal.id) { mutableStateOf("") }
    val error = remember(meal.id) { mutableStateOf<String?>(null) }
    // The picker hands over its change; the food it adds or drops is saved to the meal.
    SolidFoodPicker(items, { change ->
        val next = change(items)
        // Only one difference is acted on: the first new identity is added if the catalog knows
        // it; otherwise the first identity missing from the result is removed.
        next.firstOrNull { added -> items.none { foodIdentity(it) == foodIdentity(added) } }
            ?.let { added -> SolidFoodCatalog.definition(added)?.let { onAddFood(meal, it) {} } }
            ?: items.firstOrNull { kept -> next.none { foodIdentity(it) == foodIdentity(kept) } }?.let { onRemoveFood(meal, it) {} }
    }, query.value, { query.value = it }, !busy, onError = { error.value = it })
    // Shows the last error reported by the picker.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
