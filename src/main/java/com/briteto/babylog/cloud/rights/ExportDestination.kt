package com.briteto.babylog.cloud.rights

import java.io.OutputStream

/**
 * Destination for an export.
 */
interface ExportDestination {
    /** Opens the output stream. */
    fun open(): OutputStream

    /** Abandons the export. */
    fun abort()
}
