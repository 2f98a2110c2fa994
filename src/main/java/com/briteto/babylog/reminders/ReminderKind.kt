/*
 * Reminder categories with display titles; VACCINE and SUPPLEMENT require resources.
 */
package com.briteto.babylog.reminders

enum class ReminderKind(val title: String) { FEEDING("喂养"), SLEEP("睡眠"), DIAPER("换尿布"), VACCINE("接种"), SUPPLEMENT("补剂记录确认") }
