/*
 * Handles widget broadcasts for the quick-record Glance widget. Each callback first runs the
 * default Glance handling. It then forwards instance changes, deletions or provider disablement to
 * the widget coordinator, but only when the application context implements WidgetRuntimeOwner.
 */
package com.briteto.babylog.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class BabyLogQuickRecordWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BabyLogQuickRecordWidget()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        (context.applicationContext as? WidgetRuntimeOwner)
            ?.widgetCoordinator
            ?.onWidgetInstancesChanged()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val owner = context.applicationContext as? WidgetRuntimeOwner
        // When a coordinator exists, it receives the deleted ids, and the early return skips the
        // direct store cleanup below. The ids therefore go through only one of the two paths.
        if (owner != null) {
            owner.widgetCoordinator.onWidgetsDeleted(appWidgetIds)
            return
        }
        // Without the app's coordinator, clean up the instance store directly.
        WidgetInstanceStore(context, "isolated").remove(appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        (context.applicationContext as? WidgetRuntimeOwner)
            ?.widgetCoordinator
            ?.onWidgetProviderDisabled()
    }
}
