/*
 * Hosts the Glance status widget and forwards widget lifecycle events to the widget coordinator of
 * the application object, but only when that object is a WidgetRuntimeOwner. Each override first
 * lets the Glance base receiver run, then notifies the coordinator.
 */
package com.briteto.babylog.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class BabyLogStatusWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BabyLogStatusWidget()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        (context.applicationContext as? WidgetRuntimeOwner)?.widgetCoordinator
            ?.onWidgetInstancesChanged()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val owner = context.applicationContext as? WidgetRuntimeOwner
        if (owner != null) {
            owner.widgetCoordinator.onWidgetsDeleted(appWidgetIds)
        } else {
            // Without an owner, update and disable notices are skipped, but the deleted ids are
            // still removed through a WidgetInstanceStore built with "isolated".
            WidgetInstanceStore(context, "isolated").remove(appWidgetIds)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        (context.applicationContext as? WidgetRuntimeOwner)?.widgetCoordinator
            ?.onWidgetProviderDisabled()
    }
}
