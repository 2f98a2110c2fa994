package com.briteto.babylog.cloud.ui

import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** 时间编辑用的日期时间格式。 */
private val togetherEditTime = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)

private val togetherFeedingMethods = listOf("formula" to "配方奶", "bottle" to "母乳瓶喂", "direct" to "亲喂", "water" to "喝水")
/**
 * Each preset pairs a label with its own number, e.g. "30" to 30.
 */
private val togetherVolumePresets = listOf(10, 30, 60, 90, 120).map { "$it" to it }
private val togetherDurationPresets = listOf(5, 10, 15, 20, 30).map { "$it" to it }
private val togetherAllDiaperChoices = listOf("pee" to "尿尿", "poop" to "便便", "both" to "都有")
/**
 * The same keys and labels as the full list, without "pee".
 */
private val togetherPoopOnlyDiaperChoices = listOf("poop" to "便便", "both" to "都有")
