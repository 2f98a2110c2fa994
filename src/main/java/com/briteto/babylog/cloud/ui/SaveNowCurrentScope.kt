/*
 * Wraps the model as a no-argument function that returns its current nursing timer scope, or null,
 * at the moment it is called.
 */
package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.records.NursingTimerScope

internal class SaveNowCurrentScope(
    private val model: CloudViewModel,
) : () -> NursingTimerScope? {
    override fun invoke(): NursingTimerScope? = model.currentTimerScope()
}
