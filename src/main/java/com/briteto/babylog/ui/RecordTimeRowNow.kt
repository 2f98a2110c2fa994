/*
 * A clock where each call returns the current Instant from Instant.now.
 */
package com.briteto.babylog.ui

import java.time.Instant

internal object RecordTimeRowNow : () -> Instant by Instant::now
