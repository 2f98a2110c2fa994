/*
 * Keeps one observable state of solid-food history, baby profile and acknowledged items for the
 * signed-in user's selected baby, and runs page loads and meal or profile edits against that
 * selection. Every operation first captures a FoodScope from auth and records state and binds to
 * it; binding to a different scope resets paging, cancels running work and publishes a fresh
 * state. Launched work keeps its scope and a request number, and it applies its reply or error
 * only if both are still current. A collector on auth and records state rebinds and adopts the
 * shared profile as it changes. Access failures fence the scope until a later load refreshes
 * changes.
 */
package com.briteto.babylog.cloud.food

import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.model.SolidFoodCatalog
import com.briteto.babylog.cloud.model.SolidFoodDefinition
import com.briteto.babylog.cloud.model.feedingKind
import com.briteto.babylog.cloud.model.foodItems
import com.briteto.babylog.cloud.offline.OfflineOperationState
import com.briteto.babylog.cloud.settings.SharedSettingsUnavailable
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FoodController internal constructor(
    private val auth: AuthRepository,
    private val records: CloudRepository,
    private val scope: CoroutineScope,
    private val acknowledgements: FoodAcknowledgementStore = FoodAcknowledgementStore(),
) {
    /**
     * The single UI state. It is replaced whole on bind, on a successful load and on access
     * failures, and copied for partial updates.
     */
    private val mutable = MutableStateFlow(FoodUiState())
    val state = mutable.asStateFlow()

    /**
     * The scope the state describes. Scopes are compared by equality, so a change of user,
     * generation, session, baby or selectionVersion counts as a new scope.
     */
    private var bound: FoodScope? = null

    // Scope whose access failed; further work waits until a refresh confirms it again.
    private var fenced: FoodScope? = null
    /**
     * Incremented by every bind, load and action. Launched work keeps its own value and drops its
     * reply or error once another request has started.
     */
    private var request = 0L
    private var job: Job? = null
    /**
     * Holds, for each page index, the cursor that loads that page; page 0 (newest) always uses
     * null. After two older loads this is [null, c1, c2] with index 2.
     */
    private var cursors: List<FoodCursor?> = listOf(null)
    private var index = 0
    /**
     * The repository is given a check against the live scope, so it can tell whether a captured
     * scope still holds.
     */
    private val repository = FoodRepository(records.gateway) { captured -> captured == currentScope() }
    /**
     * The last profile accepted from shared state. It is compared against to decide whether
     * profileEpoch must move.
     */
    private var canonicalProfile: CloudBaby? = null

    // Bumped whenever the scope or the canonical profile changes.
    private var profileEpoch = 0L

    init {
        scope.launch {
            combine(auth.state, records.state) { _, shared ->
                val captured = currentScope()
                // singleOrNull yields null when the baby is missing or listed twice. With
                // distinctUntilChanged, nothing rebinds or re-adopts unless the scope, the profile
                // or the role changed.
                Triple(captured, captured?.let { value -> shared.babies.singleOrNull { it.id == value.babyId } }, shared.role)
            }.distinctUntilChanged().collect { (captured, profile, role) ->
                bind(captured)
                if (captured != null && profile != null) adoptCanonical(captured, profile, role)
            }
        }
    }

    /**
     * Returns null when nobody is signed in, when verification is pending, or when no baby is
     * selected.
     */
    internal fun currentScope(): FoodScope? {
        val signedIn = auth.state.value as? AuthState.SignedIn ?: return null
        val shared = records.state.value
        if (shared.requiresVerification) return null
        val baby = shared.selectedBabyId ?: return null
        return FoodScope(CloudIdentity(signedIn.userId, signedIn.generation, signedIn.sessionId), baby, records.selectionVersion)
    }

    internal fun isCurrent(captured: FoodScope?): Boolean = captured == currentScope()

    /**
     * Does nothing for the same scope. Acknowledgements of the previous account are cleared only
     * on sign-out or a user switch, not when the same user switches baby.
     */
    internal fun bind(captured: FoodScope?) {
        if (bound == captured) return
        bound?.let { previous ->
            if (captured == null || captured.identity.userId != previous.identity.userId) {
                acknowledgements.clearAccount(previous.identity.userId)
            }
        }
        bound = captured
        fenced = null
        request += 1L
        job?.cancel()
        cursors = listOf(null)
        index = 0
        canonicalProfile = null
        profileEpoch += 1L
        // After sign-out the state carries a null babyId and no acknowledgements.
        mutable.value = FoodUiState(babyId = captured?.babyId, acknowledged = captured?.let(acknowledgements::load).orEmpty())
    }

    internal fun adoptCanonical(captured: FoodScope, profile: CloudBaby, publishedRole: String? = records.state.value.role) {
        // Only a bound, unfenced, current scope with a matching baby id may adopt a profile.
        if (!isCurrent(captured) || bound != captured || fenced == captured || profile.id != captured.babyId) return
        val shared = records.state.value.babies.singleOrNull { it.id == captured.babyId } ?: return
        // A profile that no longer equals what shared state holds now is stale and is dropped.
        if (profile != shared) return
        // The epoch moves only on a real change, so a reply can tell whether the profile it
        // verified was superseded.
        if (profile != canonicalProfile) {
            canonicalProfile = profile
            profileEpoch += 1L
        }
        // Until a load has published a profile, only canonicalProfile and the epoch are updated.
        val current = mutable.value.profile ?: return
        // Both branches yield the role currently in records state, so a stale role passed in is
        // never published.
        val effectiveRole = publishedRole?.takeIf { it == records.state.value.role } ?: records.state.value.role
        if (profile != current || mutable.value.role != effectiveRole) {
            mutable.value = mutable.value.copy(role = effectiveRole, profile = profile)
        }
    }

    /**
     * Asks records to refresh this baby's metadata. On failure it throws the records error (or
     * NETWORK) while the scope is current, and SCOPE_RESET otherwise. A baby missing after the
     * refresh means FORBIDDEN. requireNotNull throws if adoptCanonical left no profile.
     */
    private suspend fun refreshCanonical(captured: FoodScope): CloudBaby {
        if (!records.refreshSharedBabyMetadata(captured.babyId)) {
            throw if (isCurrent(captured)) CloudException(records.state.value.error ?: CloudFailure.NETWORK) else CloudException(CloudFailure.SCOPE_RESET)
        }
        if (!isCurrent(captured)) throw CloudException(CloudFailure.SCOPE_RESET)
        val shared = records.state.value.babies.singleOrNull { it.id == captured.babyId } ?: throw CloudException(CloudFailure.FORBIDDEN)
        adoptCanonical(captured, shared)
        return requireNotNull(canonicalProfile)
    }

    /**
     * Returns the verified profile only when the epoch has not moved and shared state still equals
     * it; otherwise it returns the newer canonical one. Example: verified at epoch 5, then the
     * collector adopts an edit and the epoch becomes 6, so the reply shows the edit.
     */
    private fun profileForReply(captured: FoodScope, verified: CloudBaby, verifiedEpoch: Long): CloudBaby {
        if (!isCurrent(captured)) throw CloudException(CloudFailure.SCOPE_RESET)
        val shared = records.state.value.babies.singleOrNull { it.id == captured.babyId } ?: throw CloudException(CloudFailure.FORBIDDEN)
        adoptCanonical(captured, shared)
        return if (profileEpoch == verifiedEpoch && shared == verified) verified else requireNotNull(canonicalProfile)
    }

    val accessVerified: Boolean
        get() {
            val current = currentScope()
            // Access counts as verified only while the bound scope is still live and not fenced.
            return bound?.equals(current) == true && fenced != bound
        }

    /**
     * True only when every page is loaded: no older or newer page, a profile present, no error and
     * nothing in flight.
     */
    val historyComplete: Boolean
        get() = accessVerified && state.value.profile != null && state.value.error == null &&
            !state.value.hasOlder && !state.value.hasNewer && !state.value.loading

    /**
     * A direction of 0 reloads the newest page, a positive one goes older and a negative one goes
     * newer. The call is ignored while loading or when no page exists that way.
     */
    fun load(direction: Int = 0) {
        val captured = currentScope() ?: return
        bind(captured)
        val current = mutable.value
        if (current.loading || direction > 0 && !current.hasOlder || direction < 0 && !current.hasNewer) return
        // The step is clamped to one page. From index 1, a direction of 5 gives target 2; the
        // result never drops below 0.
        val target = if (direction == 0) 0 else (index + direction.coerceIn(-1, 1)).coerceAtLeast(0)
        val nextCursors = when {
            direction == 0 -> listOf(null)
            // Keeps the cursors up to the current page and adds one from the last shown event.
            // With cursors [null] at index 0 this becomes [null, FoodCursor(last)]; an empty page
            // adds null.
            direction > 0 -> cursors.take(index + 1) + listOf(current.events.lastOrNull()?.let { FoodCursor(it.timestamp, it.id) })
            else -> cursors
        }
        request += 1L
        val version = request
        mutable.value = current.copy(loading = true, error = null)
        job = scope.launch {
            try {
                // A fenced scope first refreshes changes, and it is unfenced only if the scope
                // survived that refresh.
                if (fenced == captured) {
                    (records::refreshChanges)()
                    if (!isCurrent(captured)) return@launch
                    fenced = null
                }
                // The profile is refreshed both before and after the page read. The second
                // refresh, with its epoch, is what profileForReply checks the reply against.
                refreshCanonical(captured)
                val profile = repository.profile(captured)
                val result = repository.page(captured, nextCursors.getOrNull(target))
                val verifiedProfile = refreshCanonical(captured)
                val verifiedProfileEpoch = profileEpoch
                // Paging moves only for the latest request on a still-current scope.
                if (!isCurrent(captured) || version != request) return@launch
                index = target
                cursors = nextCursors
                mutable.value = FoodUiState(
                    babyId = captured.babyId,
                    events = result.first,
                    loading = false,
                    hasOlder = result.second,
                    hasNewer = target > 0,
                    role = records.state.value.role.takeUnless { it == "unknown" } ?: profile.second,
                    profile = profileForReply(captured, verifiedProfile, verifiedProfileEpoch),
                    acknowledged = acknowledgements.load(captured),
                )
            } catch (error: CancellationException) {
                // Cancellation from bind must propagate rather than show as an error.
                throw error
            } catch (error: Exception) {
                failed(captured, version, error, "辅食档案暂未更新，请重试。")
            }
        }
    }

    fun visibleEvents(shared: CloudState): List<CloudEvent> {
        // Events are shown only while access is verified, verification is not pending and the
        // selection matches the loaded baby.
        if (!accessVerified || shared.requiresVerification || shared.selectedBabyId != mutable.value.babyId) return emptyList()
        val result = mutable.value.events.associateBy { it.id }.toMutableMap()
        // Shared events replace loaded ones with an equal or higher version. Example: a loaded
        // copy at v3 beats a shared copy at v2. Deletions remove an event the same way.
        shared.events.filter { it.babyId == shared.selectedBabyId && it.type in setOf("feeding", "symptom", "diaper") }
            .forEach { if (it.version >= (result[it.id]?.version ?: 0L)) result[it.id] = it }
        shared.deletedEvents.forEach { if (it.version >= (result[it.id]?.version ?: 0L)) result.remove(it.id) }
        // Pending offline operations are applied last and without a version check, so local edits
        // and deletes win. Blocked, conflicting and rejected operations are skipped. The result
        // keeps map insertion order and is not re-sorted.
        if (shared.offlineEligible) {
            shared.pendingOperations
                .filter { !it.blockedByResolution && it.state !in setOf(OfflineOperationState.CONFLICT, OfflineOperationState.REJECTED) && it.local.babyId == shared.selectedBabyId && it.local.type in setOf("feeding", "symptom", "diaper") }
                .forEach { operation ->
                    if (operation.kind == "delete") result.remove(operation.eventId) else result[operation.eventId] = operation.local
                }
        }
        return result.values.toList()
    }

    fun acknowledge(ids: Collection<String>) {
        val captured = currentScope()
        if (captured == null || !accessVerified) return
        // The store's reply to add becomes the published acknowledged set.
        mutable.value = mutable.value.copy(acknowledged = acknowledgements.add(captured, ids))
    }

    /**
     * After saving, the profile is re-verified. Any patched key whose reply value differs raises
     * CONFLICT; an absent key compares as JsonNull. done runs only when every key matches.
     */
    fun saveProfile(expected: CloudBaby, patch: JsonObject, done: () -> Unit = {}) {
        action("阶段资料未确认保存，请更新后核对再试。") { captured ->
            repository.saveProfile(captured, expected, patch)
            val verifiedProfile = refreshCanonical(captured)
            val verifiedProfileEpoch = profileEpoch
            if (!isCurrent(captured)) return@action
            val replyProfile = profileForReply(captured, verifiedProfile, verifiedProfileEpoch)
            // The profile is shown only if a load already published one.
            if (mutable.value.profile != null) mutable.value = mutable.value.copy(profile = replyProfile)
            if (patch.any { (key, value) -> replyProfile.raw.getOrDefault(key, JsonNull) != value }) throw CloudException(CloudFailure.CONFLICT)
            done()
        }
    }

    /**
     * Refused with NETWORK while offline. After the link, changes are refreshed and the returned
     * event is merged into the loaded page.
     */
    fun linkSymptom(original: CloudEvent, mealId: String, done: () -> Unit = {}) {
        action("关联未确认保存，请更新后核对再试。") { captured ->
            if (records.state.value.offline) throw CloudException(CloudFailure.NETWORK)
            val event = repository.linkSymptom(captured, original, mealId)
            if (!isCurrent(captured)) return@action
            (records::refreshChanges)()
            if (!isCurrent(captured)) return@action
            // The merged list is sorted newest first, with the id breaking ties. It is capped at
            // 100, and when it held more, hasOlder is set.
            val merged = (mutable.value.events.filterNot { it.id == event.id } + event)
                .sortedWith(compareByDescending<CloudEvent> { it.timestamp }.thenByDescending { it.id })
            mutable.value = mutable.value.copy(events = merged.take(100), hasOlder = mutable.value.hasOlder || merged.size > 100)
            done()
        }
    }

    /** Adds a catalog or custom food to a recorded solid meal; a food already in it is kept once. */
    fun addDish(meal: CloudEvent, food: SolidFoodDefinition, done: () -> Unit = {}) =
        editMeal(meal, done) { SolidFoodCatalog.add(it, food) }

    /** Drops a food, with every entry sharing its identity, from a recorded solid meal. */
    fun removeDish(meal: CloudEvent, food: JsonObject, done: () -> Unit = {}) =
        editMeal(meal, done) { items -> items.filterNot { foodIdentity(it) == foodIdentity(food) } }

    /** Records a suggested food as a first try, in a new solid meal now. */
    fun saveSuggestionTrial(food: SolidFoodDefinition, done: () -> Unit = {}) {
        action("餐次未确认保存，请更新后核对再试。") { captured ->
            val items = setFoodAttempt(SolidFoodCatalog.add(emptyList(), food), foodIdentity(food.newFoodItem()), "first")
            val draft = CoreEventDraft("feeding", Instant.now(), buildJsonObject {
                put("feed_type", "solid")
                put("feeding_kind", "solid")
                put("food_items", JsonArray(items))
            })
            // A fresh random UUID goes with each new meal. This path publishes no local state
            // change.
            if (!records.create(draft, UUID.randomUUID().toString())) throw records.state.value.error?.let(::CloudException) ?: CloudException(CloudFailure.NETWORK)
            if (isCurrent(captured)) done()
        }
    }

    /** Sets whether a food in a recorded meal was a first try, tried before, or uncertain. */
    fun setSuggestionStatus(meal: CloudEvent, food: JsonObject, status: String, attempt: Int? = null, done: () -> Unit = {}) =
        editMeal(meal, done) { setFoodAttempt(it, foodIdentity(food), status, attempt) }

    /**
     * require throws for a meal of another baby or a meal that is not a solid feeding, and that
     * error shows the passed message. The draft carries only the changed food_items, plus the
     * original timestamp and notes.
     */
    private fun editMeal(meal: CloudEvent, done: () -> Unit, change: (List<JsonObject>) -> List<JsonObject>) {
        action("餐次未确认保存，请更新后核对再试。") { captured ->
            require(meal.babyId == captured.babyId && meal.type == "feeding" && meal.data.feedingKind() == "solid")
            val draft = CoreEventDraft("feeding", meal.timestamp, buildJsonObject { put("food_items", JsonArray(change(meal.data.foodItems()))) }, meal.notes)
            if (!records.edit(meal, draft)) throw records.state.value.error?.let(::CloudException) ?: CloudException(CloudFailure.NETWORK)
            if (isCurrent(captured)) done()
        }
    }

    /**
     * Only one action or load runs at a time, and only on a verified scope. Unlike load, an action
     * does not refresh a fenced scope first.
     */
    private fun action(message: String, work: suspend (FoodScope) -> Unit) {
        val captured = currentScope() ?: return
        bind(captured)
        if (mutable.value.loading || !accessVerified) return
        val current = mutable.value
        request += 1L
        val version = request
        mutable.value = current.copy(loading = true, error = null)
        job = scope.launch {
            try {
                work(captured)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(captured, version, error, message)
            } finally {
                // Loading is cleared only for the latest request on a still-current scope, whether
                // the work succeeded or failed.
                if (isCurrent(captured) && version == request) mutable.value = mutable.value.copy(loading = false)
            }
        }
    }

    /**
     * Stale failures are ignored. Access failures fence the scope, drop its acknowledgements,
     * replace the whole state with an access error and refresh changes.
     */
    private suspend fun failed(captured: FoodScope, version: Long, failure: Exception, message: String) {
        if (!isCurrent(captured) || version != request) return
        when ((failure as? CloudException)?.failure) {
            CloudFailure.AUTH_REQUIRED, CloudFailure.FORBIDDEN, CloudFailure.SCOPE_RESET -> {
                fenced = captured
                acknowledgements.clear(captured)
                mutable.value = FoodUiState(babyId = captured.babyId, error = "访问权限需要重新核对，请更新后重试。")
                (records::refreshChanges)()
                return
            }
            else -> Unit
        }
        // Shared-settings and conflict failures get their own text; all others show the message
        // passed by the caller.
        val shown = when {
            failure is SharedSettingsUnavailable -> "暂时无法修改共享设置，请稍后再试。"
            (failure as? CloudException)?.failure == CloudFailure.CONFLICT -> "记录已被修改，请更新后核对再试。"
            else -> message
        }
        mutable.value = mutable.value.copy(loading = false, error = shown)
    }

    fun displayProfile(shared: CloudBaby): CloudBaby = shared
}
