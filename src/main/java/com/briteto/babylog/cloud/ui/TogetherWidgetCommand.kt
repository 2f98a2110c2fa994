/*
 * Defines three widget commands that share a request id, user id and expected session token; each
 * overrides toString to print only the request id and a few plain fields, so the user id and token
 * never appear in its string form.
 */
package com.briteto.babylog.cloud.ui

/**
 * Because the interface is sealed, a when over these commands can be exhaustive without an else
 * branch.
 */
sealed interface TogetherWidgetCommand {
    val requestId: Long
    val userId: String
    val expectedSessionToken: String

    data class OpenDualSheet(
        override val requestId: Long,
        override val userId: String,
        override val expectedSessionToken: String,
        val mode: TogetherDualRecordMode,
        val initialSelectedIds: List<String>? = null,
        val initialFeedMethod: String? = null,
        val initialDiaperType: String? = null,
    ) : TogetherWidgetCommand {
        override fun toString(): String =
            "OpenDualSheet(requestId=$requestId, mode=$mode, contents=redacted)"
    }

    data class OpenBabyChooser(
        override val requestId: Long,
        override val userId: String,
        override val expectedSessionToken: String,
        val recordKind: String,
    ) : TogetherWidgetCommand {
        override fun toString(): String =
            "OpenBabyChooser(requestId=$requestId, recordKind=$recordKind)"
    }

    data class OpenScopedEditor(
        override val requestId: Long,
        override val userId: String,
        override val expectedSessionToken: String,
        val babyId: String,
        val recordKind: String,
        val ongoingSleepRaw: String? = null,
        val wakeUp: Boolean = false,
    ) : TogetherWidgetCommand {
        /**
         * babyId and ongoingSleepRaw are left out of this string, along with the user id and
         * token.
         */
        override fun toString(): String =
            "OpenScopedEditor(requestId=$requestId, recordKind=$recordKind, wakeUp=$wakeUp, contents=redacted)"
    }
}
