/*
 * Turns the configuration screen's selections into a WidgetInstanceConfig and passes it to
 * app.widgetCoordinator.configureInstance when the button is pressed. The caller owns every
 * MutableState. savingState is set before the coroutine starts and cleared in its finally block,
 * and widget ownership is checked both before the config is built and again just before it is
 * written, with onCancel on failure.
 */
package com.briteto.babylog.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.ui.PrimaryActionButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun WidgetConfigureSaveButton(
    babies: List<CloudBaby>,
    verifyOwnedWidget: () -> Boolean,
    onCancel: () -> Unit,
    selectedModeWireState: androidx.compose.runtime.MutableState<String>,
    widgetKind: WidgetKind,
    selectedCardTypeWireState: androidx.compose.runtime.MutableState<String>,
    selectedBoardRows: List<QuickRecordBoardRow>,
    appWidgetId: Int,
    selectedBabyIdState: androidx.compose.runtime.MutableState<String?>,
    signedIn: AuthState.SignedIn,
    scope: CoroutineScope,
    app: BabyLogApplication,
    onConfigured: () -> Unit,
    savingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The button is enabled only when no save is running and the target is usable. FOLLOW_CURRENT
    // needs no baby, while any other mode needs selectedBabyIdState to match a listed baby, so a
    // stale id disables it.
    val saveEnabled =
        !savingState.value &&
        (selectedModeWireState.value == WidgetTargetMode.FOLLOW_CURRENT.wire ||
            babies.any { it.id == selectedBabyIdState.value })
    // The keys are the state holders rather than their values, so the cached lambda reads the
    // current selections at click time.
    val onSave =
        remember(
            verifyOwnedWidget,
            onCancel,
            selectedModeWireState,
            widgetKind,
            selectedCardTypeWireState,
            selectedBoardRows,
            appWidgetId,
            selectedBabyIdState,
            signedIn,
            scope,
            app,
            onConfigured,
        ) {
            save@{
                if (!savingState.value) {
                    if (!verifyOwnedWidget()) {
                        onCancel()
                        return@save
                    }
                    // This is set before launching, so a second click that arrives before the
                    // coroutine finishes is rejected by the check above.
                    savingState.value = true
                    val targetMode = WidgetTargetMode.fromWire(selectedModeWireState.value)
                    // Only QUICK_RECORD widgets keep the chosen card type and rows; other kinds
                    // always store AUTO and DEFAULT_ROWS.
                    val cardType =
                        if (widgetKind == WidgetKind.QUICK_RECORD) {
                            QuickRecordCardType.fromWire(selectedCardTypeWireState.value)
                        } else {
                            QuickRecordCardType.AUTO
                        }
                    val boardRows =
                        if (widgetKind == WidgetKind.QUICK_RECORD) {
                            selectedBoardRows
                        } else {
                            QuickRecordBoardRow.DEFAULT_ROWS
                        }
                    val config =
                        WidgetInstanceConfig(
                            appWidgetId,
                            targetMode,
                            if (targetMode == WidgetTargetMode.PINNED_BABY) {
                                selectedBabyIdState.value
                            } else {
                                null
                            },
                            widgetHash(signedIn.userId),
                            false,
                            cardType,
                            boardRows,
                        )
                    scope.launch {
                        try {
                            // Ownership is checked again at write time, so a widget that no longer
                            // passes is cancelled instead of configured.
                            if (verifyOwnedWidget()) {
                                app.widgetCoordinator.configureInstance(config)
                                onConfigured()
                            } else {
                                onCancel()
                            }
                        } finally {
                            // This runs after success, a failed check, or an exception in the
                            // body, so the button becomes enabled again.
                            savingState.value = false
                        }
                    }
                }
            }
        }
    PrimaryActionButton(
        text = if (savingState.value) "保存中…" else "完成",
        onClick = onSave,
        modifier = Modifier.testTag("widget-config-save"),
        enabled = saveEnabled,
    )
}
