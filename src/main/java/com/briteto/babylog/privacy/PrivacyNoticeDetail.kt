/*
 * Main notice paragraph for a lazy list item, built by joining three sentences about on-device
 * storage, uploads and possible data loss.
 */
package com.briteto.babylog.privacy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.PrivacyNoticeDetail() {
    Text(
        "本机记录会在这台设备保存宝宝昵称、出生日期及你填写的照护记录和备注。" +
            "这些宝宝资料不会自动上传；使用情况统计与诊断可在设置中关闭。" +
            "卸载或清除应用数据可能丢失资料。你也可以先查看已有记录。",
    )
}
