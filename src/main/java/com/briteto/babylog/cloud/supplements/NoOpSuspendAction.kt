/*
 * Holds a suspending action that does nothing when invoked.
 */
package com.briteto.babylog.cloud.supplements

private val noOpSuspendAction: suspend () -> Unit = { }
