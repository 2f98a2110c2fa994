/*
 * Groups the me page callbacks; localRecords is nullable, so callers must check it before
 * invoking.
 */
package com.briteto.babylog.cloud.ui

class MeActions(
    val open: (MePageDestination) -> Unit,
    val switchBaby: () -> Unit,
    val editProfile: () -> Unit,
    val family: () -> Unit,
    val localRecords: (() -> Unit)?,
)
