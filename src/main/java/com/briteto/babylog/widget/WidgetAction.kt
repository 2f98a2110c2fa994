package com.briteto.babylog.widget

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** An action a widget runs in place; it travels to its callback as one runtime string. */
sealed interface WidgetAction {
    fun runtimeString(): String

    /** Starts a sleep (startSleep) or ends the open one for the baby the widget showed. */
    data class SetSleepState(
        val appWidgetId: Int,
        val babyId: String,
        val startSleep: Boolean,
        val timeMode: WidgetSleepTimeMode,
        val snapshotTime: Instant,
    ) : WidgetAction {
        override fun runtimeString(): String = buildJsonObject {
            put("action", "set_sleep_state")
            put("widget_id", appWidgetId)
            put("baby_id", babyId)
            put("start_sleep", startSleep)
            put("time_mode", timeMode.wire)
            put("snapshot_time", snapshotTime.toString())
        }.toString()
    }

    companion object {
        /** Null for anything that is not a well-formed action string. */
        fun fromRuntimeString(value: String?): WidgetAction? = runCatching {
            val json = Json.parseToJsonElement(requireNotNull(value)).jsonObject
            fun field(key: String) = json[key] as JsonPrimitive
            require(field("action").contentOrNull == "set_sleep_state")
            SetSleepState(
                appWidgetId = requireNotNull(field("widget_id").intOrNull),
                babyId = requireNotNull(field("baby_id").contentOrNull),
                startSleep = requireNotNull(field("start_sleep").booleanOrNull),
                timeMode = requireNotNull(WidgetSleepTimeMode.fromWire(field("time_mode").contentOrNull)),
                snapshotTime = Instant.parse(field("snapshot_time").content),
            )
        }.getOrNull()
    }
}
