package com.briteto.babylog.widget

/** One row of the 4×4 board: a fixed kind, the next automatic kind, or nothing. */
enum class QuickRecordBoardRow(
    val wire: String,
    val label: String,
    val explicitKind: QuickRecordResolvedKind?,
) {
    AUTO("auto", "自动", null),
    FORMULA("formula", "配方奶", QuickRecordResolvedKind.FORMULA),
    BREAST_BOTTLE("breast_bottle", "母乳瓶喂", QuickRecordResolvedKind.BREAST_BOTTLE),
    NURSING("nursing", "亲喂", QuickRecordResolvedKind.NURSING),
    WATER("water", "喝水", QuickRecordResolvedKind.WATER),
    DIAPER("diaper", "尿布", QuickRecordResolvedKind.DIAPER),
    SLEEP("sleep", "睡眠", QuickRecordResolvedKind.SLEEP),
    SOLID("solid", "辅食", QuickRecordResolvedKind.SOLID),
    EMPTY("empty", "不显示", null);

    companion object {
        /** The board has five rows. */
        const val ROW_COUNT = 5
        val DEFAULT_ROWS: List<QuickRecordBoardRow> = List(ROW_COUNT) { AUTO }

        /** Null for a null or unknown value. */
        fun fromWire(value: String?): QuickRecordBoardRow? = entries.firstOrNull { it.wire == value }

        /** Exactly five known rows are kept as they are; any other list gives DEFAULT_ROWS. */
        fun normalizeRows(rows: List<QuickRecordBoardRow?>): List<QuickRecordBoardRow> =
            if (rows.size == ROW_COUNT && rows.none { it == null }) rows.filterNotNull() else DEFAULT_ROWS
    }
}
