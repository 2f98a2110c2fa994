/*
 * Builds the cloud view model for Android's ViewModelProvider, holding every dependency and
 * forwarding it unchanged on each create call.
 */
package com.briteto.babylog.cloud.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetrySession

internal class CloudViewModelFactory(
    private val auth: AuthRepository,
    private val repository: CloudRepository,
    private val enabled: Boolean,
    private val family: FamilyRepository,
    private val timerStore: NursingTimerStore,
    private val privacy: PrivacyConsentStore,
    private val rights: RightsRepository,
    private val reminders: ReminderCoordinator,
    private val startCloudServices: () -> Unit,
    private val environment: String,
    private val applicationContext: Context,
    private val telemetry: TelemetryRuntime,
    private val onLoginCompleted: (TelemetrySession) -> Unit,
    private val onLogoutCompleted: suspend () -> Unit,
) : ViewModelProvider.Factory {
    /**
     * The unchecked cast holds because the require check guarantees that CloudViewModel fits the
     * requested type T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested class that is neither CloudViewModel nor one of its supertypes fails here
        // with IllegalArgumentException, before anything is built.
        require(modelClass.isAssignableFrom(CloudViewModel::class.java))
        // Arguments are positional, so they must follow CloudViewModel's constructor order; each
        // call builds a new instance that shares the same held objects.
        return CloudViewModel(
            auth,
            repository,
            enabled,
            family,
            timerStore,
            privacy,
            rights,
            reminders,
            startCloudServices,
            environment,
            applicationContext,
            telemetry,
            onLoginCompleted,
            onLogoutCompleted,
        ) as T
    }
}
