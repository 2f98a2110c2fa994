/*
 * Value that groups a set of enabled module keys with a diaper scope and an unknown-types text.
 */
package com.briteto.babylog.cloud.settings

internal data class ModuleSettingsSubmission(
    val enabled: Set<String>,
    val diaperScope: String,
    val unknownTypes: String
)
