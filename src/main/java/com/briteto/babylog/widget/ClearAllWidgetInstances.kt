package com.briteto.babylog.widget

/** Drop every instance config (all widgets were disabled). */
internal fun WidgetRefreshCoordinator.clearAllWidgetInstances() {
    // Unlike the mutation path, this takes no lock and checks no identity.
    instanceStore.clearAll()
}
