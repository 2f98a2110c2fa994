/*
 * Deletes any staged file, aborts the destination unless the export succeeded, and only then
 * reports a failed staging deletion as CLEANUP.
 */
package com.briteto.babylog.cloud.rights

import java.io.File
import kotlin.jvm.internal.Ref

internal fun cleanupStaging(
    staging: Ref.ObjectRef<File?>,
    succeeded: Ref.BooleanRef,
    destination: ExportDestination,
) {
    val staged = staging.element
    val removed = staged == null || !staged.exists() || staged.delete()
    if (!succeeded.element) {
        destination.abort()
    }
    if (!removed) {
        throw RightsException(RightsFailure.CLEANUP)
    }
}
