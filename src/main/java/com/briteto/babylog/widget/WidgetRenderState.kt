/*
 * Lists every state a widget can be rendered in as a sealed interface, so a `when` over it must
 * cover each case. Content states carry WidgetSnapshot data, while hidden-privacy states carry
 * only display names and per-baby flags.
 */
package com.briteto.babylog.widget

sealed interface WidgetRenderState {
    /**
     * Flags default to tracking feeding, sleep and diaper, with canRecord and diaperPoopOnly off.
     */
    data class HiddenPrivacy(
        val displayName: String,
        val canRecord: Boolean = false,
        val trackingFeeding: Boolean = true,
        val trackingSleep: Boolean = true,
        val trackingDiaper: Boolean = true,
        val diaperPoopOnly: Boolean = false,
    ) : WidgetRenderState

    data class Content(
        val snapshot: WidgetSnapshot,
        val privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ) : WidgetRenderState

    data class TogetherContent(
        val first: WidgetSnapshot,
        val second: WidgetSnapshot,
        val privacyMode: WidgetPrivacyMode = WidgetPrivacyMode.DETAILED,
    ) : WidgetRenderState {
        /**
         * Recomputed on each read by joining both names with "、", e.g. "A" and "B" give "A、B".
         */
        val pairTitle: String
            get() = "${first.displayName}、${second.displayName}"
    }

    data class TogetherHiddenPrivacy(
        val firstDisplayName: String,
        val secondDisplayName: String,
        val firstCanRecord: Boolean = false,
        val secondCanRecord: Boolean = false,
        val firstTrackingFeeding: Boolean = true,
        val secondTrackingFeeding: Boolean = true,
        val firstTrackingSleep: Boolean = true,
        val secondTrackingSleep: Boolean = true,
        val firstTrackingDiaper: Boolean = true,
        val secondTrackingDiaper: Boolean = true,
        val firstDiaperPoopOnly: Boolean = false,
        val secondDiaperPoopOnly: Boolean = false,
    ) : WidgetRenderState {
        /**
         * Joins the names as TogetherContent does.
         */
        val pairTitle: String
            get() = "$firstDisplayName、$secondDisplayName"
    }

    /**
     * Data objects carry no fields; each is one shared instance.
     */
    data object SignedOut : WidgetRenderState
    data object NoBaby : WidgetRenderState
    data object Inaccessible : WidgetRenderState
}
