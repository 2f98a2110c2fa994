/*
 * Holds a supplement action that ignores its scope, string and setting.
 */
package com.briteto.babylog.cloud.supplements

private val noOpSupplementAction: suspend (SupplementScope, String, SupplementReminderSetting) -> Unit =
    { _, _, _ -> }
