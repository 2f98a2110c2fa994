/*
 * Pairs a resolved role name with its lookup's server time, if any.
 */
package com.briteto.babylog.cloud.settings

import java.time.Instant

public data class ScopedRole(val name: String, val serverTime: Instant?)
