package com.briteto.babylog.cloud.records

/** Milk-specific capture method. */
enum class MilkMethod(val key: String, val title: String) { FORMULA("formula", "配方奶"), BOTTLE("bottle", "母乳瓶喂"), DIRECT("direct", "亲喂") }
