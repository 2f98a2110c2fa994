/*
 * Persists the appearance choice in the private "appearance" SharedPreferences and exposes it as a
 * StateFlow. The flow is seeded once from storage, and set keeps the flow and storage in step.
 */
package com.briteto.babylog.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppearanceStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("appearance", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(
        AppearancePreference.fromWire(preferences.getString(KEY, null))
    )

    val preference: StateFlow<AppearancePreference> = mutable.asStateFlow()

    /**
     * apply() writes to disk asynchronously, but collectors see the new value right away through
     * the flow.
     */
    fun set(value: AppearancePreference) {
        preferences.edit().putString(KEY, value.wire).apply()
        mutable.value = value
    }

    private companion object {
        const val KEY = "preference"
    }
}
