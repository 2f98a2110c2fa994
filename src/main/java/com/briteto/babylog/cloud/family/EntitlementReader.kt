/*
 * Suspending source of the current family entitlement.
 */
package com.briteto.babylog.cloud.family

interface EntitlementReader {
    suspend fun read(): FamilyEntitlement
}
