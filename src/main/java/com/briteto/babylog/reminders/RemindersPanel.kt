package com.briteto.babylog.reminders

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * The basic reminders: the state of each kind with its set, change and cancel actions, and the date
 * and time editor of the kind being set.
 */
@Composable
fun RemindersPanel(coordinator: ReminderCoordinator, onRequestNotificationPermission: () -> Unit) {
    val state = coordinator.state.collectAsState()
    val date = rememberSaveable { mutableStateOf("") }
    val time = rememberSaveable { mutableStateOf("") }
    val editing = rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Notifications may be switched in the system settings while the app is away, so the
    // permission is read again on every resume, the first one included.
    DisposableEffect(lifecycle, coordinator) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refreshReminderPermissionOnObserve(coordinator) }
        }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
    Column {
        with(RemindersPanelColumnContent(onRequestNotificationPermission, state, date, time, editing, scope, coordinator)) {
            Content()
        }
        val kind = editing.value?.let(ReminderKind::valueOf) ?: return@Column
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("${kind.title}提醒")
            Row {
                TextButton(onClick = { pickDate(context, date) }, content = dateLabel(date))
                TextButton(onClick = { pickTime(context, time) }, content = timeLabel(time))
            }
            Row {
                RemindersPanelSaveButton(date, time, scope, coordinator, kind, editing)()
                TextButton(onClick = { editing.value = null }) { Text("取消") }
            }
        }
    }
}

/**
 * Asks for the notification permission where the system has one (API 33 and later), then calls
 * onResult whatever the answer; before that there is nothing to ask and onResult runs at once.
 */
@Composable
fun rememberReminderPermissionAction(onResult: () -> Unit): () -> Unit {
    val current = rememberUpdatedState(onResult)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { current.value() }
    return remember(launcher) {
        { if (Build.VERSION.SDK_INT >= 33) launcher.launch(Manifest.permission.POST_NOTIFICATIONS) else current.value() }
    }
}

/** Month, day and wall-clock time in the device zone, such as "3月8日 14:30". */
internal fun displayTime(at: Instant): String =
    DateTimeFormatter.ofPattern("M月d日 HH:mm").format(at.atZone(ZoneId.systemDefault()))

private fun pickDate(context: Context, date: MutableState<String>) {
    val current = LocalDate.parse(date.value)
    DatePickerDialog(
        context,
        { _, year, month, day -> date.value = LocalDate.of(year, month + 1, day).toString() },
        current.year, current.monthValue - 1, current.dayOfMonth,
    ).show()
}

private fun pickTime(context: Context, time: MutableState<String>) {
    val current = LocalTime.parse(time.value)
    TimePickerDialog(context, { _, hour, minute -> time.value = LocalTime.of(hour, minute).toString() }, current.hour, current.minute, true).show()
}
