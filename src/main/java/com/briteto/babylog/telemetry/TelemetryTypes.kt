/*
 * Matches one to four dotted numbers with an optional lowercase suffix, such as 1.2.3-beta.1.
 */
package com.briteto.babylog.telemetry

internal val versionPattern =
    Regex("[0-9]{1,8}(\\.[0-9]{1,8}){0,3}(-[a-z0-9]{1,16}([.-][a-z0-9]{1,16}){0,3})?")
