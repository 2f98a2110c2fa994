package com.briteto.babylog

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.rights.RightsLifecycle
import com.briteto.babylog.telemetry.telemetrySession

import kotlinx.coroutines.withContext

class RightsLifecycleImpl(
    private val application: BabyLogApplication,
) : RightsLifecycle {

    override suspend fun onBabyDeleted(
        identity: CloudIdentity,
        babyId: String,
    ) {
        application.cleanupAll(
            // The deleted baby's locally kept records, their sync state and the selection of it.
            { application.onBabyDeleted(identity, babyId) },
            // Its reminders, the local keys kept for it.
            { application.onBabyDeleted(babyId, identity) },
            {
                if (application.isCurrent(identity)) {
                    application.widgetCoordinator.onBabyDeleted(identity, babyId)
                }
            },
            {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // Re-checked inside the IO context, so work is skipped if the identity stopped
                    // being current before this step ran.
                    if (application.isCurrent(identity)) {
                        application.supplementRequests.clearBaby(
                            application.cloudConfig.environmentId,
                            identity,
                            babyId,
                        )
                    }
                }
            },
            {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    if (application.isCurrent(identity)) {
                        application.baselineRequests.clearBaby(
                            application.cloudConfig.environmentId,
                            identity,
                            babyId,
                        )
                    }
                }
            },
            {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // The current-identity check is handed to the store as a lambda rather than
                    // evaluated once here.
                    application.nursingTimerStore.clearBabyIfCurrent(
                        identity.userId,
                        babyId,
                    ) { application.isCurrent(identity) }
                }
            },
        )
    }

    override suspend fun onAccountDeletionAccepted(identity: CloudIdentity) {
        // A telemetry failure is swallowed so it cannot stop the account cleanup that follows.
        runCatching {
            identity.telemetrySession(application.cloudConfig.environmentId)?.let { session ->
                application.telemetryBinding.accountDeleted(session)
            }
        }
        // Baby ids are captured before any cleanup step runs, so the timer and widget steps below
        // still see every baby.
        val babyIds = application.cloudRepository.state.value.babies.map { it.id }
        application.cleanupAll(
            // The account's scheduled work.
            { application.cancelReminderAccount(identity) },
            { withContext(kotlinx.coroutines.Dispatchers.IO) { application.clearSupplementAccount(identity) } },
            // The together choices and the baseline drafts.
            { application.onAccountDeletionAccepted(identity) },
            { application.clearNursingTimersOnIo(identity, babyIds) },
            { application.deleteRightsExportFiles(identity) },
            { application.widgetCoordinator.onSignedOut(identity) },
            {
                babyIds.forEach { babyId ->
                    application.widgetCoordinator.onBabyDeleted(identity, babyId)
                }
            },
            // Signing out ends the identity, so it comes after the steps that check it.
            { application.logoutIdentity(identity) },
            { application.forgetDeletedAccount(identity) },
        )
    }
}
