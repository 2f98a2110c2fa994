/*
 * Orders reminder items from earliest to latest by their at value, using compareValues.
 */
package com.briteto.babylog.reminders

private class RemindersPanelSortByAtFirst : Comparator<ReminderItem> {
    override fun compare(a: ReminderItem, b: ReminderItem): Int = compareValues(a.at, b.at)
}
