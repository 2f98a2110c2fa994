package com.briteto.babylog

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The cloud-sync eligibility marker that an earlier version kept beside the local workspace. When
 * one is found it is marked unverified again, so the records it held back wait for a fresh check.
 */
class WorkspaceMigration(private val marker: File) {
    /** Null when there is no legacy marker; false when the mark could not be written. */
    suspend fun markLegacyMarkerUnverifiedAndResumePending(): Boolean? = withContext(Dispatchers.IO) {
        if (!marker.exists()) return@withContext null
        val file = AtomicFile(marker)
        try {
            val out = file.startWrite()
            try {
                out.write("unverified".toByteArray())
                file.finishWrite(out)
            } catch (e: IOException) {
                file.failWrite(out)
                throw e
            }
            true
        } catch (_: IOException) {
            false
        }
    }
}
