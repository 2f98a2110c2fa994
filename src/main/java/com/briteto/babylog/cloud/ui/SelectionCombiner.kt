package com.briteto.babylog.cloud.ui

internal class SelectionCombiner {
    fun combine(selection: Triple<String?, Boolean, Long>, babyIds: List<String>): List<Any?> {
        // Puts values in the order ReminderSync reads them: id, flag, version, together session ids.
        return listOf(selection.first, selection.second, selection.third, babyIds)
    }
}
