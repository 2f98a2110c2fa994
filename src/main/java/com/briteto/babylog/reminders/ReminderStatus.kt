/*
 * Entry states; ReminderEntry starts as QUEUED unless given another status.
 */
package com.briteto.babylog.reminders

enum class ReminderStatus { QUEUED, POSTED }
