/*
 * Signals that cloud storage is unavailable, carrying only a fixed message code.
 */
package com.briteto.babylog.cloud.offline

class OfflineStorageException : Exception("cloud_storage_unavailable")
