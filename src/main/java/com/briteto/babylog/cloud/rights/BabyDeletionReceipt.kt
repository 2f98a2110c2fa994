package com.briteto.babylog.cloud.rights

/**
 * Result of a baby deletion. [cleanupComplete] tells whether local cleanup finished.
 */
data class BabyDeletionReceipt(val cleanupComplete: Boolean)
