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
            {
                // distinct() clears each preference key once even when several registry entries
                // share it.
                application.localPreferenceKeys.registry().values.distinct().forEach { key ->
                    application.clearSyncedPreference(
                        key = key,
                        requireLifecycleSafeCallback = false,
                        clearMemoryRecord = false,
                    )
                }
                // Read the most recent entitlement before clearing the cache below; after the
                // clear there would be nothing to match against the deleted baby.
                application.entitlementCache.readMostRecent()
                    ?.takeIf { baselineBabyId(it.scope) == babyId }
                    ?.let { application.entitlementRecordCache.remove(it.scope) }
                application.rightsRecordStore.off(application.localPreferenceKeys.entitlement)
                application.entitlementCache.clear()
            },
            {
                babyScopes(babyId).forEach { scope ->
                    application.rightsRecordStore.off(application.localPreferenceKeys.localKey(scope))
                    application.rightsRecordStore.off(application.localPreferenceKeys.syncKey(scope))
                }
            },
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
            telemetrySession(identity, application.cloudConfig.environmentId)?.let { session ->
                application.telemetryBinding.accountDeleted(session)
            }
        }
        // Baby ids are captured before any cleanup step runs, so the widget step below still sees
        // every baby.
        val babyIds = application.cloudRepository.state.value.babies.map { it.id }
        application.cleanupAll(
            { application.workLifecycle.cancelAll(identity) },
            { application.supplementRequests.clearAll(application.cloudConfig.environmentId, identity) },
            { application.baselineRequests.clearAll(application.cloudConfig.environmentId, identity) },
            { application.nursingTimerStore.clearCurrent(identity.userId) },
            { application.widgetCoordinator.onSignedOut(identity) },
            { application.clearLocalBackgroundWorkStorage(identity) },
            {
                babyIds.forEach { babyId ->
                    application.widgetCoordinator.onBabyDeleted(identity, babyId)
                }
            },
            { application.authSession.onAccountDeleted(identity) },
            { application.cloudRepository.onRightsLifecycleEvent(identity, RightsLifecycleEvent.AccountDeleted) },
        )
    }
}
