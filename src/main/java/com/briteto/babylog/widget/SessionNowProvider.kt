package com.briteto.babylog.widget

import java.time.Instant

/**
 * Default clock as a () -> Instant. It reads system time on every call.
 */
private object SessionNowProvider : () -> Instant {
    override operator fun invoke(): Instant = Instant.now()
}
