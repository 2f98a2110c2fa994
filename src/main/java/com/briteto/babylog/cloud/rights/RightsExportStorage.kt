/*
 * Gives each cloud user a subfolder under the cache's rights-export folder, named by
 * rightsStorageHash of the user id; no directory is created here.
 */
package com.briteto.babylog.cloud.rights

import android.content.Context

import com.briteto.babylog.cloud.data.CloudIdentity

import java.io.File

object RightsExportStorage {
    fun directory(context: Context, identity: CloudIdentity): File = File(
        File(context.applicationContext.cacheDir, "rights-export"),
        rightsStorageHash(identity.userId),
    )
}
