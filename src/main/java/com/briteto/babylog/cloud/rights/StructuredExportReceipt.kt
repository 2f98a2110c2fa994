/*
 * Counts returned by a structured export; eventCount feeds the success notice.
 */
package com.briteto.babylog.cloud.rights

data class StructuredExportReceipt(val eventCount: Int, val byteCount: Long)
