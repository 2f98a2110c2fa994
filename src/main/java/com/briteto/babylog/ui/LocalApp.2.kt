package com.briteto.babylog.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind

private fun localAppLambda9(state: MutableIntState): Int = state.intValue

private fun localAppLambda13(state: MutableState<String>): String = state.value

private fun localAppLambda17(state: MutableState<String?>): String? = state.value

private fun localAppLambda21(state: MutableState<Boolean>): Boolean = state.value

private fun localAppLambda22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun localAppLambda25(state: MutableState<String?>): String? = state.value

private fun localAppLambda29(state: MutableState<Boolean>): Boolean = state.value

private fun localAppLambda30(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun localAppLambda33(state: MutableState<Boolean>): Boolean = state.value

internal fun localAppLambda34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun localAppLambda37(state: MutableIntState): Int = state.intValue

// Runs onTrue when the flag is set, otherwise onFalse.
private fun localAppCollect(flag: Boolean, onFalse: () -> Unit, onTrue: () -> Unit) {
    if (flag) {
        onTrue()
        return
    }
    onFalse()
}

/**
 * Every action that opens something clears the model error first, so an earlier failure is not
 * shown alongside the new state.
 */
private fun localAppLambda43(model: LocalViewModel, state: MutableState<Boolean>) {
    localAppLambda22(state, true)
    model.clearError()
}

// Opens a new record form of the given kind.
private fun localAppLambda46(
    kind: RecordKind,
    model: LocalViewModel,
    kindState: MutableState<String>,
    idState: MutableState<String?>,
) {
    localAppLambda14(kindState, kind.name)
    // A null id marks the form as a new record, so an id left over from an earlier edit is never
    // reused here.
    localAppLambda18(idState, null)
    model.clearError()
}

// Opens the record form for editing an existing record.
private fun localAppLambda49(
    record: Record,
    model: LocalViewModel,
    kindState: MutableState<String>,
    idState: MutableState<String?>,
) {
    localAppLambda14(kindState, record.kind.name)
    // A non-null id tells the form to load and edit this existing record; the kind is kept as its
    // enum name string.
    localAppLambda18(idState, record.id)
    model.clearError()
}

private fun localAppLambda52(model: LocalViewModel, state: MutableState<String?>, record: Record) {
    localAppLambda26(state, record.id)
    model.clearError()
}

private fun localAppLambda54(model: LocalViewModel, state: MutableState<Boolean>) {
    localAppLambda22(state, true)
    model.clearError()
}

private fun localAppLambda59(model: LocalViewModel, state: MutableState<Boolean>) {
    localAppLambda30(state, true)
    model.clearError()
}

/**
 * The "local-back" test tag is how tests find the back button; renaming it breaks those lookups.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocalTopBar(onBack: () -> Unit) {
    // WindowInsets(0) stops the bar from padding itself for system bars, so the enclosing layout
    // must handle status bar insets.
    TopAppBar(
        title = { Text("本机记录") },
        navigationIcon = {
            IconButton(onBack, Modifier.testTag("local-back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        windowInsets = WindowInsets(0),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
    HorizontalDivider(thickness = 0.75.dp, color = BabyLogTheme.colors.hairline)
}

@Composable
private fun EmptyBaby(modifier: Modifier, showTitle: Boolean, onCreate: () -> Unit) {
    // The column scrolls so the create button and the notice below it stay reachable when the
    // title and empty state fill a short screen.
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = BabyLogSpacing.page)
    ) {
        if (showTitle) {
            PageTitle(
                "宝记",
                subtitle = "本地记录 · 好好记下每一天",
                contentPadding = PaddingValues(start = 4.dp, top = 16.dp, bottom = 0.dp),
            )
        }
        EmptyState("从宝宝的第一条记录开始", body = "记录奶量、睡眠和尿布，回看每一天的小变化。", category = CareCategory.FEED) {
            // Tests locate this button by the "create-baby" tag.
            PrimaryActionButton("创建宝宝档案", onCreate, Modifier.testTag("create-baby"))
        }
        LocalNotice()
    }
}

@Composable private fun LocalNotice() = StatusBanner("本机记录工作区仅在这台设备保存数据，不上传，也不与云端或 iOS 同步。卸载或清除应用数据会丢失本机记录。请仅由监护人或经授权的照护人记录。")
