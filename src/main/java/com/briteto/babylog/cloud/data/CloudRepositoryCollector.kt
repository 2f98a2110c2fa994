package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.offline.StaleCloudStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Synchronizes each emitted identity under the lock. Stale scopes are ignored; any other failure
 * resets the repository and reports a storage failure.
 */
internal val CloudRepository.identityCollector: FlowCollector<CloudIdentity?>
    get() = FlowCollector { _ ->
        try {
            // Runs under the lock for each emitted identity; the emitted value itself is not read.
            lock.withLock { synchronizeIdentityLocked() }
        } catch (failure: CancellationException) {
            // Rethrown first so cancellation is not caught below and reported as a storage
            // failure.
            throw failure
        } catch (failure: CloudRepository.StaleScope) {
        } catch (failure: StaleCloudStorage) {
        } catch (failure: Exception) {
            // The lock was released as the exception left the first block, so it is retaken here.
            lock.withLock {
                resetLocked()
                mutableState.value = CloudState(error = CloudFailure.STORAGE)
            }
        }
    }
