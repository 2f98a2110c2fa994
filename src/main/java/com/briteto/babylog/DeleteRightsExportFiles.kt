/*
 * Runs the rights export directory deletion on the IO dispatcher, keeping blocking file work off
 * the caller's thread.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BabyLogApplication.deleteRightsExportFiles(identity: CloudIdentity) =
    withContext(Dispatchers.IO) { deleteRightsExportDirectory(identity) }
