package com.briteto.babylog.widget

import java.time.ZoneId

/**
 * Default zone. It reads the system default on each call, so a device zone change applies at the
 * next render.
 */
private object SessionZoneProvider : () -> ZoneId {
    override operator fun invoke(): ZoneId = ZoneId.systemDefault()
}
