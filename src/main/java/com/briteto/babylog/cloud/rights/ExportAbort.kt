/*
 * Builds a SafExportDestination for the given context and document URI and calls its abort.
 */
package com.briteto.babylog.cloud.rights

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.abortExport(context: Context, uri: Uri) {
    SafExportDestination(context, uri).abort()
}
