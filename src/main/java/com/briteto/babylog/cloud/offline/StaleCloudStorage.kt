/*
 * Signals that the cloud session changed, carrying only a fixed message code.
 */
package com.briteto.babylog.cloud.offline

class StaleCloudStorage : Exception("cloud_session_changed")
