/*
 * Signals that shared settings cannot be changed right now, carrying the shared message.
 */
package com.briteto.babylog.cloud.settings

class SharedSettingsUnavailable : IllegalStateException(sharedSettingsUnavailableMessage)
