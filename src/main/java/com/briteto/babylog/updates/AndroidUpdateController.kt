/*
 * Runs one release check at a time on the given scope and publishes its outcome through state.
 * check sets Checking, then fetches, revalidates and classifies the release, while cancel stops
 * the job and sets Cancelled. Both bump generation, so only the newest uncancelled request writes
 * its result.
 */
package com.briteto.babylog.updates

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AndroidUpdateController(
    private val source: AndroidReleaseSource,
    private val scope: CoroutineScope,
    private val currentVersionCode: Int,
    private val deviceSdk: Int
) {
    private var generation: Long = 0

    private var request: Job? = null
    private val mutable = MutableStateFlow<AndroidUpdateState>(AndroidUpdateState.Idle)
    val state: StateFlow<AndroidUpdateState> = mutable

    fun check() {
        // A call while a check is running is ignored rather than starting a second job.
        if (mutable.value == AndroidUpdateState.Checking) return
        val stamp = ++generation
        mutable.value = AndroidUpdateState.Checking
        request = scope.launch {
            val next = try {
                val release = source.fetch()
                // Encoding with defaults writes every property, so the parser applies its rules to
                // the fetched object; any failed rule throws and ends as Failed.
                val validated = parseAndroidRelease(
                    Json { encodeDefaults = true }.encodeToString(
                        AndroidRelease.serializer(),
                        release
                    )
                )
                when {
                    validated.status != "published" -> AndroidUpdateState.Unpublished
                    // With currentVersionCode 40: versionCode 42 gives Available, compatible only
                    // if deviceSdk reaches minSdk; 40 gives Latest; 38 gives Ahead.
                    validated.versionCode!! > currentVersionCode -> AndroidUpdateState.Available(
                        release = validated,
                        compatible = deviceSdk >= validated.minSdk!!
                    )
                    validated.versionCode == null || validated.versionCode != currentVersionCode -> AndroidUpdateState.Ahead
                    else -> AndroidUpdateState.Latest
                }
            } catch (e: CancellationException) {
                return@launch
            } catch (e: Exception) {
                AndroidUpdateState.Failed
            }
            // Cancellation and a replacement request must not publish a late
            // result.
            if (stamp == generation) mutable.value = next
        }
    }

    fun cancel() {
        generation += 1
        request?.cancel()
        request = null
        mutable.value = AndroidUpdateState.Cancelled
    }
}
