/*
 * Result of a periodic refresh, which the worker maps to success or retry.
 */
package com.briteto.babylog.widget

enum class WidgetRefreshOutcome {
    DONE,
    RETRY,
}
