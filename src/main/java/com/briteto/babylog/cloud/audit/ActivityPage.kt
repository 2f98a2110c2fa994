/*
 * One fetched batch of activity rows, plus whether older rows remain.
 */
package com.briteto.babylog.cloud.audit

internal data class ActivityPage(val rows: List<FamilyActivity>, val hasOlder: Boolean)
