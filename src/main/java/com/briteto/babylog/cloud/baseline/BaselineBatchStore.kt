/*
 * Reads and writes one pending baseline batch per scope, and clears either one baby's batch or
 * every batch of an account session.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.data.CloudIdentity

interface BaselineBatchStore {
    fun read(scope: BaselineBatchScope): BaselineBatch?
    fun write(scope: BaselineBatchScope, batch: BaselineBatch)
    fun clearBaby(environment: String, identity: CloudIdentity, babyId: String)
    fun clearAccount(environment: String, identity: CloudIdentity)
}
