package com.briteto.babylog.cloud.together

import java.time.LocalDate

/**
 * timeline 结果缓存 key。
 *
 * 失效边界：
 * - 失效边界落在 source revision 和 source completeness 上：两边任一侧的 revision 或完整性变化都会换 key。
 * - `minuteBucket` 只作为时间兜底：bucket 变化后自动换 key 重算。
 */
internal data class TogetherTimelineCacheKey(
    val sessionToken: String,
    val day: LocalDate,
    val zoneId: String,
    val scopeFilter: TogetherTimelineScopeFilter,
    val singleCategoryFilterName: String,
    val firstRevision: Long,
    val secondRevision: Long,
    val firstComplete: Boolean,
    val secondComplete: Boolean,
    val minuteBucket: Long
)
