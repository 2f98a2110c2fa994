/*
 * Passes the identity's user id and generation to auth.logoutIfCurrent for a conditional logout.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.logoutIdentity(identity: CloudIdentity) {
    auth.logoutIfCurrent(identity.userId, identity.generation)
}
