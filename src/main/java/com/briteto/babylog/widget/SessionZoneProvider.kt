/*
 * Supplies the system default time zone, read anew on each invocation.
 */
package com.briteto.babylog.widget

import java.time.ZoneId

internal object SessionZoneProvider : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
