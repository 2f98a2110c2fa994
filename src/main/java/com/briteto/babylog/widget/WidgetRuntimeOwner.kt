/*
 * Lets any implementer expose one WidgetRefreshCoordinator through a read-only property.
 */
package com.briteto.babylog.widget

interface WidgetRuntimeOwner {
    val widgetCoordinator: WidgetRefreshCoordinator
}
