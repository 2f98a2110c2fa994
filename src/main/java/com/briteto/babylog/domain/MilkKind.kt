/*
 * Milk sources for a feed, each carrying a Chinese display title.
 */
package com.briteto.babylog.domain

enum class MilkKind(val title: String) {
    FORMULA("配方奶"),
    BREAST_MILK("母乳"),
}
