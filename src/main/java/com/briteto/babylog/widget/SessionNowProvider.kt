/*
 * Supplies the current instant from the system clock each time it is invoked.
 */
package com.briteto.babylog.widget

import java.time.Instant

internal object SessionNowProvider : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
