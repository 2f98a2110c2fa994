/*
 * Adapts a content Uri chosen by the user to ExportDestination: open truncates and writes the
 * document, abort deletes it.
 */
package com.briteto.babylog.cloud.rights

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException
import java.io.OutputStream

class SafExportDestination(context: Context, private val uri: Uri) : ExportDestination {
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    init {
        // Any non-content scheme fails construction with IllegalArgumentException.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT)
    }

    @Throws(RightsException::class, FileNotFoundException::class)
    override fun open(): OutputStream =
        resolver.openOutputStream(uri, "wt")
            ?: throw RightsException(RightsFailure.OUTPUT)

    override fun abort() {
        val deleted = try {
            DocumentsContract.deleteDocument(resolver, uri)
        } catch (_: Exception) {
            false
        }
        // A thrown deletion error and a false result both become a CLEANUP failure.
        if (!deleted) throw RightsException(RightsFailure.CLEANUP)
    }

    override fun toString(): String = "SafExportDestination(contents=redacted)"
}
