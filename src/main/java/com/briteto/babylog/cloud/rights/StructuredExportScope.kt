/*
 * Holds the user-facing Chinese text describing what a structured export contains and what it
 * leaves out.
 */
package com.briteto.babylog.cloud.rights

object StructuredExportScope {
    const val DESCRIPTION =
        "当前宝宝档案与全部未删除记录，包含本版本不支持编辑的记录类型及原始字段。" +
            "仅包含已同步到云端的数据；导出期间云端资料或记录发生变化时会停止，请重试。"
    const val EXCLUSIONS =
        "不含照片或头像文件、AI 报告、已删除记录、修改历史、日常补剂计划、" +
            "待接种计划、未记录日期、家庭成员与活动记录；不包含其他宝宝或整个账号。" +
            "旧照片及报告可在原 iOS 入口处理，或联系客服申请。"
}
