/*
 * Maps widget snapshot load states to and from their wire strings.
 */
package com.briteto.babylog.widget

enum class WidgetSnapshotLoadState(val wire: String) {
    READY("ready"),
    EMPTY("empty"),
    EMPTY_14D("empty_14d"),
    NOT_LOADED("not_loaded"),
    ;

    companion object {
        /**
         * Null or unknown text falls back to NOT_LOADED, e.g. fromWire("stale") gives NOT_LOADED.
         */
        fun fromWire(value: String?): WidgetSnapshotLoadState =
            entries.firstOrNull { it.wire == value } ?: NOT_LOADED
    }
}
