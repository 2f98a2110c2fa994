/*
 * Holds one widget's settings and throws at construction if the widget id or the pinned-mode setup
 * is invalid.
 */
package com.briteto.babylog.widget

data class WidgetInstanceConfig(
    val appWidgetId: Int,
    val targetMode: WidgetTargetMode = WidgetTargetMode.FOLLOW_CURRENT,
    val pinnedBabyId: String? = null,
    val accountHash: String? = null,
    val inaccessible: Boolean = false,
    /** 快速记录卡类型。 */
    val cardType: QuickRecordCardType = QuickRecordCardType.AUTO,
    /** 自选行顺序快照。 */
    val boardRows: List<QuickRecordBoardRow> = QuickRecordBoardRow.DEFAULT_ROWS,
) {
    /**
     * Computed once when the object is built, so later reads reuse the same normalized list.
     */
    val normalizedBoardRows: List<QuickRecordBoardRow> = QuickRecordBoardRow.normalizeRows(boardRows)

    init {
        // A zero or negative id, or PINNED_BABY with a null or blank pinnedBabyId, throws
        // IllegalArgumentException.
        require(appWidgetId > 0) { "invalid_widget_id" }
        require(targetMode != WidgetTargetMode.PINNED_BABY || !pinnedBabyId.isNullOrBlank()) {
            "missing_pinned_baby"
        }
    }

    /** 不输出宝宝 id、账号哈希与行列表。 */
    override fun toString(): String =
        "WidgetInstanceConfig(appWidgetId=$appWidgetId, targetMode=$targetMode, cardType=$cardType, inaccessible=$inaccessible)"
}
