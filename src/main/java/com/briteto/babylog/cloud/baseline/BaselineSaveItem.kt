/*
 * Pairs an id and a title with a CoreEventDraft to save.
 */
package com.briteto.babylog.cloud.baseline

import com.briteto.babylog.cloud.model.CoreEventDraft

data class BaselineSaveItem(
    val id: String,
    val title: String,
    val draft: CoreEventDraft,
)
