/*
 * Loads a baby's family snapshot into shared Compose state, setting busy for the whole call and
 * copying the current user's own relationship text out of the result. Ordinary failures go to
 * showFailure, while cancellation is rethrown.
 */
package com.briteto.babylog.cloud.family

import androidx.compose.runtime.MutableState

import com.briteto.babylog.cloud.model.CloudBaby

import java.util.concurrent.CancellationException

internal class FamilyPageLoad(
    private val repository: FamilyRepository,
    private val baby: CloudBaby,
    private val busy: MutableState<Boolean>,
    private val snapshot: MutableState<FamilySnapshot?>,
    private val relationship: MutableState<String>,
    private val onChanged: () -> Unit,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        busy.value = true
        try {
            snapshot.value = repository.load(baby)
            // If the snapshot is null or the actor is not among the members, relationship becomes
            // an empty string.
            relationship.value =
                snapshot.value?.members?.firstOrNull { it.userId == snapshot.value?.actorId }
                    ?.relationship.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showFailure(onChanged, error, snapshot, e)
        } finally {
            busy.value = false
        }
    }
}
