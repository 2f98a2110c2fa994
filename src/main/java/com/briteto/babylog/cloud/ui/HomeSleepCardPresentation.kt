/*
 * Text and review flag for one rendering of the home sleep card.
 */
package com.briteto.babylog.cloud.ui

data class HomeSleepCardPresentation(
    val title: String,
    val primary: String,
    val secondary: String?,
    val meta: String?,
    val review: Boolean,
)
