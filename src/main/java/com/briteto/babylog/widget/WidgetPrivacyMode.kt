/*
 * Lists widget privacy levels, each with a stored string plus a settings title and subtitle; their
 * order ranks how strict each level is.
 */
package com.briteto.babylog.widget

enum class WidgetPrivacyMode(
    val wire: String,
    val title: String,
    val subtitle: String,
) {
    DETAILED("detailed", "显示详细状态", "显示上次喂养、睡眠、尿布等"),
    PROTECTED("protected", "保护隐私", "只显示状态和钟点，不显示奶量和尿布类型"),
    HIDDEN("hidden", "关闭敏感信息", "组件只显示名字和“打开宝记查看详情”");

    companion object {
        /**
         * Unknown or null values fall back to DETAILED.
         */
        fun fromWire(value: String?): WidgetPrivacyMode = entries.firstOrNull { it.wire == value } ?: DETAILED
    }
}
