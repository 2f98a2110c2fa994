/*
 * Forgets a deleted baby in the cloud repository; the reminder-cancelling overload takes the same
 * arguments in reverse order.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity

internal suspend fun BabyLogApplication.onBabyDeleted(identity: CloudIdentity, babyId: String) {
    cloudRepository.forgetDeletedBaby(identity, babyId)
}
