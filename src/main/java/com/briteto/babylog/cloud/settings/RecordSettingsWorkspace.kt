package com.briteto.babylog.cloud.settings

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.ui.CloudViewModel

suspend fun refreshRecordSettings(
    scope: SupplementScope,
    repository: RecordModuleRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    model: CloudViewModel,
    settings: MutableState<RecordModuleSettings>,
) {
    // Same arguments as loadRecordSettings, but the scope comes first here and last there.
    loadRecordSettings(repository, busy, error, model, settings, scope)
}
