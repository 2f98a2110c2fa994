package com.briteto.babylog.widget

/** Snapshot of every configured instance. */
internal fun WidgetRefreshCoordinator.allInstanceConfigs(): List<WidgetInstanceConfig> =
    instanceStore.all()
