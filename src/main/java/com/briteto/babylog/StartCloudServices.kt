/*
 * Wraps the application's cloud-service startup as a no-argument function value.
 */
package com.briteto.babylog

class StartCloudServices(
    private val app: BabyLogApplication
) : () -> Unit {
    override fun invoke() {
        app.startCloudServices()
    }
}
