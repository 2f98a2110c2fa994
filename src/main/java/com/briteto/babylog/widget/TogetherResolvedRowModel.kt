package com.briteto.babylog.widget

/** 一行喂奶 / 换尿布的显示数据。 */
internal data class TogetherResolvedRowModel(
    val kind: QuickRecordResolvedKind,
    val typeTitle: String,
    val firstClockLine: String,
    val secondClockLine: String,
    val buttons: List<QuickRecordButtonSpec>,
)
