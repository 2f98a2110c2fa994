package com.briteto.babylog.cloud.ui

import com.briteto.babylog.cloud.baseline.BaselineSaveItem

// No baseline item is kept when saving.
internal suspend fun baselineSaveFilter(item: BaselineSaveItem): Boolean = false
