package com.briteto.babylog.cloud.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.briteto.babylog.cloud.auth.AuthRepository
import com.briteto.babylog.cloud.data.CloudRepository
import com.briteto.babylog.cloud.family.FamilyRepository
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.records.NursingTimerStore
import com.briteto.babylog.cloud.rights.RightsRepository
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.reminders.ReminderCoordinator
import com.briteto.babylog.telemetry.TelemetryRuntime
import com.briteto.babylog.telemetry.TelemetrySession

/**
 * The constructor is internal, so code outside this module must obtain instances through factory.
 */
class CloudViewModel internal constructor(
    private val auth: AuthRepository,
    private val repository: CloudRepository,
    private val enabled: Boolean,
    private val family: FamilyRepository,
    internal val timerStore: NursingTimerStore,
    private val privacy: PrivacyConsentStore,
    private val rights: RightsRepository,
    private val reminders: ReminderCoordinator,
    internal val startCloudServices: () -> Unit,
    environment: String,
    internal val telemetry: TelemetryRuntime?,
    private val onLoginCompleted: (TelemetrySession) -> Unit,
    internal val onLogoutCompleted: suspend () -> Unit
) : ViewModel() {

    /**
     * Data class equality compares all six fields, so a change in any one of them makes two keys
     * unequal.
     */
    private data class TimerScopeKey(
        val babyId: String?,
        val writable: Boolean,
        val role: String,
        val loading: Boolean,
        val lostAccess: Boolean,
        val isolated: Boolean
    )

    /**
     * The attempted flag starts false.
     */
    private data class TogetherSupplementAttempt(
        val sessionToken: String,
        val eventId: String,
        val draft: CoreEventDraft,
        val attempted: Boolean = false
    )

    companion object {
        /**
         * Each create call builds a new instance, but all instances share the same captured
         * repositories and callbacks. The environment setting defaults to "isolated" when omitted.
         */
        fun factory(
            auth: AuthRepository,
            repository: CloudRepository,
            enabled: Boolean,
            family: FamilyRepository,
            timerStore: NursingTimerStore,
            privacy: PrivacyConsentStore,
            rights: RightsRepository,
            reminders: ReminderCoordinator,
            startCloudServices: () -> Unit,
            environment: String = "isolated",
            applicationContext: Context? = null,
            telemetry: TelemetryRuntime? = null,
            onLoginCompleted: (TelemetrySession) -> Unit = {},
            onLogoutCompleted: suspend () -> Unit = {}
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked, so this factory returns a CloudViewModel whatever class
                // is requested. A request for any other ViewModel type surfaces only as a
                // ClassCastException where the caller uses the result.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CloudViewModel(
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
                        telemetry,
                        onLoginCompleted,
                        onLogoutCompleted
                    ) as T
            }
    }
}
