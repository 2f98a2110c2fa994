/*
 * Pairs the current refreshing flag with the callback that starts a refresh.
 */
package com.briteto.babylog.cloud.ui

class PullRefresh(val refreshing: Boolean, val start: () -> Unit)
