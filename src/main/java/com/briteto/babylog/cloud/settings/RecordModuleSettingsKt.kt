/*
 * Ordered map from module key to its label; its insertion order fixes the canonical key order that
 * save writes.
 */
@file:JvmName("RecordModuleSettingsKt")

package com.briteto.babylog.cloud.settings

val recordModuleLabels = linkedMapOf(
    "feeding" to "喂养", "sleep" to "睡眠", "diaper" to "尿布",
    "medication" to "补剂 & 药品", "symptom" to "症状与体温", "vaccine" to "接种",
    "measurement" to "成长测量", "milestone" to "里程碑", "custom" to "其他记录"
)
