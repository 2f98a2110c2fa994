/*
 * Enumerates two delivery results, DONE and RETRY.
 */
package com.briteto.babylog.reminders

enum class ReminderDelivery { DONE, RETRY }
