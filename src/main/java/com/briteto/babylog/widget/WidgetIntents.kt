/*
 * Builds Glance action parameters and MainActivity intents that carry a widget id and a tap-action
 * wire string, then reads such a request back in the activity exactly once. tapIntent puts the
 * pair in both the intent action and its extras. consumeTapIntent strips both, so a re-delivered
 * or recreated intent does not repeat the tap.
 */
package com.briteto.babylog.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import com.briteto.babylog.MainActivity

/** Glance action parameters and MainActivity intent helpers for widget taps. */
object WidgetIntents {

    /**
     * These names serve both as Intent extra keys and as Glance parameter key names.
     */
    const val EXTRA_WIDGET_ID = "com.briteto.babylog.extra.WIDGET_ID"
    const val EXTRA_WIDGET_ACTION = "com.briteto.babylog.extra.WIDGET_ACTION"

    /** Prefix for the widget tap intent action. */
    const val ACTION_TAP_PREFIX = "com.briteto.babylog.action.WIDGET_TAP"
    /** Prefix for widget reconfiguration intent actions. */
    const val ACTION_RECONFIGURE_PREFIX = "com.briteto.babylog.action.WIDGET_RECONFIGURE"

    val PARAM_WIDGET_ID = ActionParameters.Key<Int>(EXTRA_WIDGET_ID)
    val PARAM_WIDGET_ACTION = ActionParameters.Key<String>(EXTRA_WIDGET_ACTION)

    fun tapParameters(appWidgetId: Int, action: WidgetTapAction): ActionParameters =
        actionParametersOf(
            PARAM_WIDGET_ID to appWidgetId,
            PARAM_WIDGET_ACTION to action.wire,
        )

    fun tapIntent(
        context: Context,
        appWidgetId: Int,
        action: WidgetTapAction,
    ): Intent = Intent(context.applicationContext, MainActivity::class.java).apply {
        // Intent.filterEquals ignores extras, so embedding the pair keeps intents distinct; widget
        // 12 with wire "x" gives "…WIDGET_TAP.12.x".
        this.action = "$ACTION_TAP_PREFIX.$appWidgetId.${action.wire}"
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP reuses
        // an existing top MainActivity instead of stacking a new one.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_WIDGET_ID, appWidgetId)
        putExtra(EXTRA_WIDGET_ACTION, action.wire)
    }

    /** Read and clear a pending tap request from the activity intent. */
    fun consumeTapIntent(intent: Intent?): Pair<Int, WidgetTapAction>? {
        if (intent == null) return null
        if (!intent.hasExtra(EXTRA_WIDGET_ID) || !intent.hasExtra(EXTRA_WIDGET_ACTION)) {
            return null
        }
        // A missing id would read as 0, which the check below rejects.
        val id = intent.getIntExtra(EXTRA_WIDGET_ID, 0)
        val action = WidgetTapAction.fromWire(intent.getStringExtra(EXTRA_WIDGET_ACTION))
        // Only this helper's own tap actions are cleared; other actions stay untouched.
        if (intent.action?.startsWith("$ACTION_TAP_PREFIX.") == true) {
            intent.action = null
        }
        // Extras are removed even when invalid, so a bad request is not retried.
        intent.removeExtra(EXTRA_WIDGET_ID)
        intent.removeExtra(EXTRA_WIDGET_ACTION)
        if (id <= 0 || action == null) return null
        return id to action
    }

    /**
     * Uses the platform's standard appwidget-id extra key rather than the app's own key.
     */
    val PARAM_APPWIDGET_ID = ActionParameters.Key<Int>(AppWidgetManager.EXTRA_APPWIDGET_ID)

    fun reconfigureParameters(appWidgetId: Int): ActionParameters =
        actionParametersOf(PARAM_APPWIDGET_ID to appWidgetId)
}
