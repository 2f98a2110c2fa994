/*
 * Hands the identity to the cloud repository so it can forget the deleted account.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.forgetDeletedAccount(identity: CloudIdentity) {
    cloudRepository.forgetDeletedAccount(identity)
}
