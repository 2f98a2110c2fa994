/*
 * Renders the body of a dialog for editing a baby's shared food-stage profile: an optional start
 * date, an accepted texture, notices and a save button. The caller owns the MutableState objects
 * that hold every field value and "edited" flag, so they survive recomposition and the caller sets
 * their starting values. On save, the current inputs are turned into a patch against the profile.
 * A non-empty patch goes to onSave, an empty one just closes the dialog, and any thrown exception
 * becomes an inline error.
 */
package com.briteto.babylog.cloud.food

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.briteto.babylog.cloud.model.CloudBaby

import java.time.DateTimeException
import java.time.LocalDate

import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.FoodStageDialogContent(
  baby: CloudBaby,
  profile: JsonObject,
  stage: FoodStage,
  editable: Boolean,
  available: Boolean,
  changedRemotely: Boolean,
  canEdit: Boolean,
  saving: Boolean,
  saveError: String?,
  hasDateState: MutableState<Boolean>,
  dateState: MutableState<String>,
  textureState: MutableState<String>,
  editDateState: MutableState<Boolean>,
  editTextureState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  onDismiss: () -> Unit,
  onSave: (CloudBaby, JsonObject) -> Unit,
) {
  // These delegated locals read and write straight through to the caller's states, so each
  // assignment below updates them.
  var hasDate by hasDateState
  var date by dateState
  var texture by textureState
  var editDate by editDateState
  var editTexture by editTextureState
  var error by errorState
  Row {
    // Toggling marks the date as edited even when unchecking, so clearing a date still counts as a
    // change to save.
    Checkbox(
      checked = hasDate,
      onCheckedChange = {
        hasDate = it
        editDate = true
      },
      enabled = editable,
      modifier = Modifier.testTag("food-stage-has-date"),
    )
    Text("记录辅食开始日期")
  }
  if (hasDate) {
    OutlinedTextField(
      value = date,
      onValueChange = {
        date = it
        editDate = true
        error = null
      },
      enabled = editable,
      label = { Text("开始日期") },
      singleLine = true,
      modifier = Modifier
        .fillMaxWidth()
        .testTag("food-stage-date"),
    )
  }
  if (stage.inferredStart) {
    Text(
      text = "页面推断的日期不会自动保存；请按实际情况确认。",
      style = MaterialTheme.typography.bodySmall,
    )
  }
  Text("当前可接受的质地")
  FoodChips(
    options = profileTextures,
    selected = texture,
    onChange = {
      texture = it.orEmpty()
      editTexture = true
    },
    enabled = editable,
    testTag = "food-stage-texture",
  )
  Text(
    text = "家庭成员共享这份阶段资料；不表示应该开始辅食或升级质地。",
    style = MaterialTheme.typography.bodySmall,
  )
  if (!available) {
    Text("暂时无法修改共享设置，请稍后再试。")
  }
  if (changedRemotely) {
    Text(
      text = "阶段资料已更新，请关闭后重新打开核对。",
      color = MaterialTheme.colorScheme.error,
    )
  }
  (error ?: saveError)?.let { message ->
    Text(
      text = message,
      color = MaterialTheme.colorScheme.error,
    )
  }
  Button(
    onClick = {
      try {
        // start is null when the box is unchecked, and an empty texture becomes null. An inferred
        // texture forces editTexture, so it is written even if the user never touched it.
        val patch = foodProfilePatch(
          base = profile,
          start = date.takeIf { hasDate },
          texture = texture.ifEmpty { null },
          now = LocalDate.now(),
          editStart = editDate,
          editTexture = editTexture || stage.inferredTexture,
        )
        if (patch.isNotEmpty()) onSave(baby, patch) else onDismiss()
      } catch (exception: Exception) {
        // A date that fails to parse gets a format hint. A message starting with the default
        // require() text "Failed requirement" falls back to a generic hint.
        error = when (exception) {
          is DateTimeException -> "请填写有效日期（YYYY-MM-DD）"
          else -> exception.message?.takeUnless { it.startsWith("Failed requirement") }
            ?: "请检查日期与质地"
        }
      }
    },
    // An inferred texture has to be confirmed, so it counts as a pending change.
    enabled = canEdit && available && saving.not() && !changedRemotely &&
      (editDate || editTexture || stage.inferredTexture),
    modifier = Modifier.fillMaxWidth().testTag("food-stage-save"),
  ) {
    SaveButtonContent(saving)
  }
}
