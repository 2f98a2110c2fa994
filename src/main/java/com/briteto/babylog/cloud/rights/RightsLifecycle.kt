/*
 * Suspending hooks for two events, a baby deletion and an accepted account deletion, each tied to
 * a cloud identity.
 */
package com.briteto.babylog.cloud.rights

import com.briteto.babylog.cloud.data.CloudIdentity

interface RightsLifecycle {
    suspend fun onBabyDeleted(identity: CloudIdentity, babyId: String)
    suspend fun onAccountDeletionAccepted(identity: CloudIdentity)
}
