/*
 * Pairs a diaper-related display label with a flag marking it urgent.
 */
package com.briteto.babylog.cloud.ui

data class DiaperFlag(val label: String, val urgent: Boolean)
