package com.briteto.babylog.reminders

import android.content.Context
import android.content.SharedPreferences

class ReminderStore(context: Context, environment: String) {
    /**
     * Each environment uses its own preferences file, named from the environment's hash.
     */
    private val prefs = context.getSharedPreferences("reminders_${reminderHash(environment)}", Context.MODE_PRIVATE)

    /**
     * If nothing has been saved yet, this returns an empty list.
     */
    fun entries(): List<ReminderEntry> = prefs.getString(KEY_ENTRIES, null)?.let(::decodeReminderEntries)
        ?: emptyList()

    fun save(entries: List<ReminderEntry>) {
        // commit() writes synchronously and returns false on failure, so a failed write throws
        // instead of silently dropping entries.
        check(prefs.edit().putString(KEY_ENTRIES, encodeReminderEntries(entries)).commit()) {
            "reminder_storage_failed"
        }
    }

    fun clear() {
        // This removes both the entries and the supplement settings, since they share this file.
        check(prefs.edit().clear().commit()) { "reminder_storage_failed" }
    }

    fun supplementSettings(): List<SupplementReminderPreference> =
        prefs.getString(KEY_SUPPLEMENT_SETTINGS, null)
            ?.let(::decodeSupplementReminderPreferences)
            .orEmpty()

    fun saveSupplementSettings(settings: List<SupplementReminderPreference>) {
        check(prefs.edit().putString(KEY_SUPPLEMENT_SETTINGS, encodeSupplementReminderPreferences(settings)).commit()) {
            "reminder_storage_failed"
        }
    }

    private companion object {
        const val KEY_ENTRIES = "entries"
        const val KEY_SUPPLEMENT_SETTINGS = "supplement_settings"
    }
}
