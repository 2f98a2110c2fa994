/*
 * Recursively deletes the identity's rights export directory, but only while the identity is
 * current.
 */
package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.rights.RightsExportStorage

internal fun BabyLogApplication.deleteRightsExportDirectory(identity: CloudIdentity) {
    if (!isCurrent(identity)) return
    val directory = RightsExportStorage.directory(this, identity)
    // Passes when the directory is absent or fully deleted; otherwise check throws
    // IllegalStateException.
    check(!directory.exists() || directory.deleteRecursively())
}
