/*
 * Builds a Column-scoped lambda that describes the current feeding stage: its label, its start
 * date and its current texture. The start date is marked as either inferred from the earliest meal
 * record or confirmed by the family, and the texture carries an inferred marker when applicable.
 * Only the owner and admin roles see a settings button, which sets settingsDelegate to true. When
 * the baby's shared settings revision is null, that button is shown disabled and an explanatory
 * message appears below it.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.settings.sharedSettingsRevision

/**
 * If stage.texture matches no entry in profileTextures, the texture shows "尚未确认". The
 * inferred-texture suffix is still appended in that case.
 */
@Composable
internal fun SolidFoodWorkspaceStageContent(
    stage: FoodStage,
    foodState: FoodUiState,
    baby: CloudBaby,
    settingsDelegate: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
                                        Text(stage.label)
                                        Text(
                                            stage.start?.let {
                                                "开始日期：$it${if (stage.inferredStart) "（按最早的辅食记录）" else "（家庭确认）"}"
                                            } ?: "开始日期尚未确认"
                                        )
                                        Text(
                                            "当前质地：${profileTextures.firstOrNull { it.first == stage.texture }?.second ?: "尚未确认"}${if (stage.inferredTexture) "（按近期记录）" else ""}",
                                        )
                                        if (foodState.role in setOf("owner", "admin")) {
                                            // The button is enabled only while nothing is loading
                                            // and a shared settings revision exists. The test tag
                                            // gives UI tests a stable handle.
                                            OutlinedButton(
                                                onClick = { settingsDelegate.value = true },
                                                enabled = !foodState.loading && baby.raw.sharedSettingsRevision() != null,
                                                modifier = Modifier.testTag("food-stage-settings"),
                                            ) { Text("修改共享设置") }
                                        }
                                        if (foodState.role in setOf("owner", "admin") && baby.raw.sharedSettingsRevision() == null) {
                                            // This message sits under the disabled button rather
                                            // than replacing it, and it uses the same role check.
                                            Text(
                                                "暂时无法修改共享设置，请稍后再试。",
                                                modifier = Modifier.testTag("food-settings-unavailable"),
                                            )
                                        }
                                    }
