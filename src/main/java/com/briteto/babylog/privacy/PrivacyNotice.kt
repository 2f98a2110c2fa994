/*
 * Shows the app's privacy and children's-data notice and the consent gate that has to be passed
 * before use. noticeSections holds the notice text. PrivacyNoticeScreen draws it as a scrolling
 * list with a close card at the end. PrivacyConsentScreen collects three confirmations and reports
 * the outcome through onAccept or onDecline. It swaps itself for the full notice while that notice
 * is open, and returns to the same consent state afterwards. Both screens show
 * PrivacyConsentStore.NOTICE_VERSION, so the version a user agrees to matches the version in the
 * notice body.
 */
package com.briteto.babylog.privacy

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briteto.babylog.ui.SubpageScaffold

/**
 * Ordered title-to-body pairs; list order is the order the sections appear on screen. The first
 * body interpolates NOTICE_VERSION, so changing that constant changes the visible notice text too.
 */
private val noticeSections = listOf(
    "适用版本与联系人" to "本说明适用于宝记 Android 中国大陆版本，云端功能连接宝记正式服务。运营者：宝记运营方；联系邮箱：support@app-site.example。告知版本：${PrivacyConsentStore.NOTICE_VERSION}。如需了解资料处理、行使资料权利或反馈问题，请通过上述邮箱联系我们。",
    "本机旧记录" to "早期版本可以把宝宝昵称、出生日期、喂养、睡眠、尿布及备注只保存在当前设备的本机记录中，不会自动上传或与 iOS 同步。新版本不再新建本机记录；已有本机记录仍可在“我的 → 本机旧记录”查看、导出或删除。",
    "云端与家庭共享" to "登录页提示：继续使用即表示你已阅读并同意本说明。登录时会把手机号、验证码或所用密码提交至宝记正式认证服务，并在使用相关功能时处理账号、宝宝档案、协作关系和访问权限。记录可涉及亲喂、瓶喂、睡眠、尿布、喝水、辅食、补剂与药品、症状与体温、接种、成长测量、里程碑和其他日常内容，以及补剂、接种等计划和辅食档案。数据通过共享后端同步；同一宝宝的获准家庭成员可按角色查看或修改。请先确认家庭成员身份，再分享邀请信息。旧本机记录不会自动并入账号。当前没有配置云端时，云端功能不可用。",
    "既有照片关联信息" to "Android 不提供照片上传或下载功能。但共享记录可能包含此前在 iOS 创建的照片关联标识、存储路径等元数据；读取和缓存记录、保存待同步修改或编辑记录时，可能接收并保留回传这些关联信息。原始资料导出也可能包含这些信息，不包含照片文件。删除云端宝宝或注销账号会按共享服务的删除流程影响相应既有照片；收到删除申请不代表照片及其他资料已全部清除。",
    "敏感信息与儿童保护" to "宝宝的档案和日常健康记录涉及儿童及敏感个人信息。请仅由监护人，或已获得监护人授权的照护人填写；经授权的照护人应事先向监护人说明用途并取得相应同意。选择云端会让授权家庭成员和服务端处理这些资料，不能撤回他人已经知悉的信息。请勿填入不属于你照护范围的儿童资料。",
    "设备存储和凭据" to "本机记录、云端缓存、待同步修改、计时与提醒设置保存在应用私有目录。登录凭据使用 Android Keystore 中的密钥加密保存；这不等于整份记录数据库已经加密。应用禁用系统云备份与设备迁移备份；卸载、清除应用数据或设备损坏可能丢失未同步资料。设备本身的锁屏和系统保护也很重要。",
    "提醒与权限" to "基础提醒在本机安排，需要你主动开启；通知权限可拒绝或在系统设置中撤回，记录功能仍可使用。提醒可能因设备后台限制而延迟，不用于医疗或紧急照护。锁屏通知采用通用提示，不显示宝宝姓名或记录内容。计时、提醒和未同步资料不是云端删除的完成证明。",
    "桌面小组件" to "添加「宝记状态」或「快捷记录」后，桌面上可显示宝宝名字和最近的记录时间。在「我的 → 桌面小组件显示」可开启「隐藏宝宝名字」，或选择「关闭敏感信息」来隐藏记录时间和照护状态。显示设置只保存在这台设备上。",
    "查看、更正、导出与删除" to "可在对应工作区查看、更正或删除有权限的记录。清除本机数据不会删除云端账号；退出登录也不等于注销。云端宝宝删除或账号注销需由服务端确认，提交请求后可能仍在处理，界面会区分申请与完成。导出原始 JSON 可能含宝宝资料、备注、身份标识以及历史记录中的媒体引用，请仅保存到你信任的位置并妥善保管；导出不代表包含照片文件或报告文件。对于尚未支持的完整资料请求，请通过联系邮箱提出。",
    "检查更新与官网" to "在“关于宝记与更新”点击检查更新时，应用只向 app-site.example 请求公开版本信息，不附带账号、宝宝资料或登录凭据；官网会接收到网络连接所需的信息，例如 IP 地址。不会在后台自动检查、下载或安装。打开官网安装说明、公开隐私政策或联系邮箱由你主动选择，浏览器或邮件应用会按其自身设置处理请求。公开隐私政策：https://app-site.example/privacy.html。",
    "使用情况统计" to "默认开启，用于了解功能使用情况和改进宝记，可在“我的 → 使用情况与诊断”随时关闭。只发送应用打开、受控入口曝光/点击、记录操作结果与粗粒度类别到宝记自有服务。已登录时由服务端生成去标识化账号标识，未登录使用随机安装标识；这些标识不等于完全匿名。不会发送宝宝身份、记录内容、日期、备注或登录凭据。待发送队列最多100项、保留不超过3天；关闭后清除本机待发送信息。账号注销沿用服务端分析数据删除流程。",
    "错误与性能诊断" to "默认开启，用于发现崩溃和卡顿，可在“我的 → 使用情况与诊断”随时关闭。接收方为 Sentry（Functional Software, Inc.），当前项目的处理地域为美国（US），错误和性能明细默认保留30天。仅发送经过过滤的崩溃/应用无响应堆栈、封闭错误码、应用版本与粗粒度系统/设备信息，以及5%采样的耗时和卡顿汇总。不会发送截图、视图层级、会话回放、输入内容、请求体、健康明细、账号/宝宝标识或token；接收方仍会收到网络连接所需的信息。关闭后停止新采集并清除本机待发诊断，已发送数据按适用留存与删除规则处理。",
    "关闭统计与记录功能" to "关闭统计或诊断不影响任何记录功能。你在这台设备上的选择会保留，升级或重新登录不会改回默认。退出、换号或注销时会隔离或清除对应待发数据，迟到结果不能绑定到其他账号。开发构建默认不会发送到正式监控。",
    "当前未接入的能力" to "本版本没有AI、语音识别、照片上传、支付、广告或广告归因功能。应用联网用于云端认证、记录、家庭权限、已有权益及资料权利请求、主动官网版本查询，以及可关闭的使用情况统计和错误与性能诊断。",
    "删除与停止处理" to "不再希望宝记处理你的资料时，可在“我的 → 隐私与数据”删除宝宝或注销账号，也可联系支持邮箱；关闭统计与诊断可停止对应的新采集。删除不会撤销此前合法进行的处理。儿童资料用途或处理范围变化后会重新告知。记录和统计供回顾，不构成医疗建议。",
)

@Composable
fun PrivacyNoticeScreen(onBack: () -> Unit) {
    // Routes the system back gesture to the same callback as the scaffold's back arrow and the
    // close button, so every exit path does the same thing.
    BackHandler(onBack = onBack)
    // The content is a LazyColumn, so the scaffold must not add its own scrolling.
    SubpageScaffold("隐私与儿童资料说明", onBack, scrollable = false) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("privacy-notice"),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Adds one lazy item per section, in list order, so adding a pair to noticeSections
            // needs no layout change here.
            noticeSections.forEach { (title, body) ->
                item { PrivacyNoticeItem(title, body) }
            }
            item {
                Surface(
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("使用情况统计可在此关闭", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                        Text("我的 → 使用情况与诊断", style = MaterialTheme.typography.bodySmall)
                        // Calls the same onBack as the back gesture. The 48dp minimum height keeps
                        // the touch target at that size even though a text button is smaller.
                        TextButton(onClick = onBack, modifier = Modifier.heightIn(min = 48.dp)) { Text("关闭") }
                    }
                }
            }
        }
    }
}

@Composable
fun PrivacyConsentScreen(
    scope: PrivacyScope,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    canDismiss: Boolean = false,
) {
    // All four flags are saved across configuration changes and keyed on scope. A different scope
    // starts with the notice closed and every box unchecked. Rotating the device, or opening and
    // closing the notice, keeps the ticks.
    var viewNotice by rememberSaveable(scope) { mutableStateOf(false) }
    var choiceOne by rememberSaveable(scope) { mutableStateOf(false) }
    var choiceTwo by rememberSaveable(scope) { mutableStateOf(false) }
    var choiceThree by rememberSaveable(scope) { mutableStateOf(false) }
    // Replaces the whole consent UI with the notice and returns before anything below is composed.
    // While the notice is open, only its own BackHandler is registered, so back closes the notice
    // and does not decline.
    if (viewNotice) {
        PrivacyNoticeScreen(onBack = { viewNotice = false })
        return
    }
    // When canDismiss is true, back is consumed and nothing happens, so this mode is left only
    // through the button. Otherwise back counts as declining.
    BackHandler(onBack = { if (!canDismiss) onDecline() })
    // Only LOCAL_RECORDS is accepted; any other scope throws IllegalArgumentException during
    // composition. This check sits after the notice branch, so it runs only while the consent UI
    // is showing.
    require(scope == PrivacyScope.LOCAL_RECORDS)
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("privacy-consent-${scope.name}"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text("隐私与资料说明", style = MaterialTheme.typography.headlineSmall)
        }
        item {
            Text("请在使用宝记前确认以下内容。", style = MaterialTheme.typography.bodyMedium)
        }
        item {
            Surface(
                color = if (canDismiss) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primaryContainer,
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(if (canDismiss) "阅读隐私与资料说明" else "继续前请阅读如何处理你的资料",
                        style = MaterialTheme.typography.titleMedium)
                    Text(if (canDismiss) "以下与登录页同意提示使用同一份宝记隐私说明。" else "继续使用即表示你已阅读并同意。",
                        style = MaterialTheme.typography.bodyMedium)
                    Text(PrivacyConsentStore.NOTICE_VERSION, style = MaterialTheme.typography.labelMedium)
                    OutlinedButton(
                        onClick = { viewNotice = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("privacy-view-notice"),
                    ) { Text("查看完整隐私与儿童资料说明") }
                }
            }
        }

        item {
            // Each checkbox is disabled in read-only mode (canDismiss true), where nothing is
            // being agreed to.
            ConsentChoice(
                checked = choiceOne,
                enabled = !canDismiss,
                onCheckedChange = { choiceOne = it },
                text = "我已阅读并同意《宝记隐私与儿童资料说明》（版本 ${PrivacyConsentStore.NOTICE_VERSION}）",
                tag = "privacy-consent-notice",
            )
        }
        item {
            ConsentChoice(
                checked = choiceTwo,
                enabled = !canDismiss,
                onCheckedChange = { choiceTwo = it },
                text = "我了解本机记录不会自动上传；使用云端、共享或导出前会显示对应说明",
                tag = "privacy-consent-local",
            )
        }
        item {
            ConsentChoice(
                checked = choiceThree,
                enabled = !canDismiss,
                onCheckedChange = { choiceThree = it },
                text = "我确认自己是宝宝的监护人，或已获得监护人同意，并同意填写儿童及敏感健康资料",
                tag = "privacy-consent-guardian",
            )
        }
        item {
            Button(
                onClick = onAccept,
                enabled = if (canDismiss) true else choiceOne && choiceTwo && choiceThree,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("privacy-accept"),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary),
            ) { Text(if (canDismiss) "关闭" else "同意并继续") }
        }
        item {
            // Declining is offered only in gate mode; a dismissible screen has nothing to refuse.
            if (!canDismiss) {
                TextButton(
                    onClick = onDecline,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("privacy-decline"),
                ) { Text("不同意并停止使用") }
            }
        }
        item {
            Text("记录和统计供回顾，不构成医疗建议。", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ConsentChoice(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String,
    tag: String,
    enabled: Boolean = true,
) {
    // The whole row, including the label, is the toggle target, with a minimum height of 48dp. The
    // Checkbox gets a null onCheckedChange, so it only draws the state and does not handle clicks
    // itself. This gives one touch target and one accessibility node with the checkbox role.
    // Because the test tag is on the row, tests click the row rather than the box.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .testTag(tag).padding(vertical = 8.dp),
    ) {
        // Gets the same enabled flag as the row, so a disabled choice both looks disabled and
        // ignores taps.
        Checkbox(checked = checked, enabled = enabled, onCheckedChange = null)
        // weight(1f) lets long labels wrap in the remaining width. Top alignment keeps the box
        // level with the first line of text.
        Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f).padding(start = 12.dp))
    }
}
