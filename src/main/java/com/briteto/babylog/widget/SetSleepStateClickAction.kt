package com.briteto.babylog.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.briteto.babylog.cloud.model.CoreEventDraft
import com.briteto.babylog.cloud.data.sharedSingleBabySaveBody
import com.briteto.babylog.cloud.network.HttpCall
import com.briteto.babylog.cloud.ui.sleepWakeDraft
import kotlinx.serialization.json.JsonObject

/**
 * The status widget's sleep button: starts a sleep, or ends the open one, for the baby the widget
 * showed, then redraws the widgets from a fresh read.
 */
class SetSleepStateClickAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val action = WidgetAction.fromRuntimeString(parameters[runtimeParameterKey]) as? WidgetAction.SetSleepState ?: return
        val coordinator = (context.applicationContext as? WidgetRuntimeOwner)?.widgetCoordinator ?: return
        val repository = coordinator.cloudRepository
        coordinator.restoreSession()
        val identity = repository.gateway.identity() ?: return
        // A button drawn from an older snapshot than the stored one only gets the widgets redrawn.
        val shown = coordinator.snapshotStore.readBabySnapshot(coordinator.environment, identity.userId, action.babyId)
        if (action.timeMode == WidgetSleepTimeMode.EXACT_SNAPSHOT && shown?.generatedAt != action.snapshotTime) {
            coordinator.publishRenderStates()
            coordinator.redrawAllWidgets()
            return
        }
        val now = coordinator.currentInstant()
        val open = WidgetScopedBabyReader(repository.gateway).readOpenSleep(identity, action.babyId)
        // The server's open sleep decides: a start while one is open, or a wake with none, writes nothing.
        val event = when {
            action.startSleep && open == null ->
                CoreEventDraft("sleep", now, JsonObject(emptyMap())).event(action.babyId, identity.userId, now)
            !action.startSleep && open != null ->
                sleepWakeDraft(open, now).event(action.babyId, identity.userId, now, base = open)
            else -> null
        }
        if (event != null) {
            val call = HttpCall("POST", "/rest/v1/rpc/save_android_baby_events_atomically", body = sharedSingleBabySaveBody(event, open?.version))
            val saved = repository.gateway.call(call, identity).status in 200..299
            // The app's window shows the selected baby, so it reads the change too.
            if (saved && repository.state.value.selectedBabyId == action.babyId) repository.refreshChanges()
        }
        coordinator.applyBabiesMutation(identity, setOf(action.babyId))
    }

    companion object {
        val runtimeParameterKey = ActionParameters.Key<String>("com.briteto.babylog.widget.RUNTIME_ACTION")
    }
}
