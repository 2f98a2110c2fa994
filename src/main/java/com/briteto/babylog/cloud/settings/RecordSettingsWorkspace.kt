/*
 * Loads and saves a baby's shared record-module settings through RecordModuleRepository and shows
 * them with Compose. The two suspend helpers write loading results into MutableState holders owned
 * by the caller. The workspace composable keeps its own state, keyed to the current scope. It
 * loads once on open and sends edits from RecordModuleSettingsEditor to repository.save. Each
 * result is checked against a scope rebuilt from the model, so late results for an old session or
 * baby are dropped, and the page dismisses itself once the scope differs from the one it opened
 * with.
 */
package com.briteto.babylog.cloud.settings

import androidx.compose.runtime.MutableState
import com.briteto.babylog.cloud.supplements.SupplementScope
import com.briteto.babylog.cloud.ui.CloudViewModel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.CloudException
import com.briteto.babylog.cloud.model.CloudFailure
import com.briteto.babylog.ui.BabyLogSpacing
import com.briteto.babylog.ui.BannerTone
import com.briteto.babylog.ui.PageRefreshMenu
import com.briteto.babylog.ui.RefreshableBox
import com.briteto.babylog.ui.StatusBanner
import com.briteto.babylog.ui.SubpageScaffold
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun refreshRecordSettings(
    scope: SupplementScope,
    repository: RecordModuleRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    model: CloudViewModel,
    settings: MutableState<RecordModuleSettings>,
) {
    // Only forwards to loadRecordSettings, passing scope as the last argument.
    loadRecordSettings(repository, busy, error, model, settings, scope)
}

/**
 * Loads the scope's settings; the repository refuses a scope that is no longer the model's
 * current one. Cancellation is rethrown so it is not shown as an error.
 */
internal suspend fun loadRecordSettings(
    repository: RecordModuleRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    model: CloudViewModel,
    settings: MutableState<RecordModuleSettings>,
    scope: SupplementScope,
) {
    // The busy flag is raised and the old error cleared before the call, so the caller never shows
    // a stale message during a new load.
    busy.value = true
    error.value = ""
    try {
        // Settings are replaced only on success; after a failure the previous value stays in
        // place.
        settings.value = repository.load(scope)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.errorText()
    } finally {
        // Runs on success, failure and cancellation alike, so busy cannot stay stuck at true.
        busy.value = false
    }
}

/** The loading page: a progress bar while busy, then the error, if any. */
@Composable
private fun RecordSettingsRefreshContent(busy: Boolean, error: String?) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BabyLogSpacing.page)) {
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { StatusBanner(it, tone = BannerTone.ERROR) }
    }
}

/** Edits the shared record settings of the baby selected when the page was opened; dismisses once that selection changes. */
@Composable internal fun RecordSettingsWorkspace(model:CloudViewModel,onDismiss:()->Unit,onSaved:()->Unit={}) {
  // Collecting both flows makes the page recompose, and recompute current, whenever the session or
  // selection changes.
  val cloud by model.cloud.collectAsStateWithLifecycle(); val session by model.session.collectAsStateWithLifecycle(); val scope=rememberCoroutineScope()
  // Reads the model directly so that results arriving after a selection change are dropped.
  fun currentScope():SupplementScope?{val signed=model.session.value as? AuthState.SignedIn?:return null;val state=model.cloud.value;if(!state.requiresVerification&&state.selectedBabyId!=null)return SupplementScope(model.featureEnvironment,CloudIdentity(signed.userId,signed.generation,signed.sessionId),state.selectedBabyId,model.repository.selectionVersion);return null}
  // Uses the same rules as currentScope, but reads the collected snapshots used for this
  // composition.
  val current=(session as? AuthState.SignedIn)?.let{signed->cloud.selectedBabyId?.takeUnless{cloud.requiresVerification}?.let{SupplementScope(model.featureEnvironment,CloudIdentity(signed.userId,signed.generation,signed.sessionId),it,model.repository.selectionVersion)}}
  // opening is captured on first composition only. The repository's predicate compares a scope
  // with the model's live one.
  val opening=remember{current}; val repository=remember(model){RecordModuleRepository(model.repository.gateway,{it==currentScope()})}
  // Keying on current resets settings, busy and error whenever the scope changes.
  var settings by remember(current){mutableStateOf<RecordModuleSettings?>(null)}; var busy by remember(current){mutableStateOf(false)}; var error by remember(current){mutableStateOf<String?>(null)}
  // Results, errors and the busy reset apply only while active is still the live scope. For a
  // stale scope the keyed state has already been reset.
  suspend fun load(active:SupplementScope){busy=true;error=null;try{val fresh=repository.load(active);if(active==currentScope())settings=fresh}catch(e:CancellationException){throw e}catch(e:Exception){if(active==currentScope())error=e.errorText()}finally{if(active==currentScope())busy=false}}
  // The effect reruns on every change of current. For example, if the page opened for baby A and
  // baby B is then selected, current no longer equals opening and the page dismisses. It also
  // dismisses at once if it opened with no scope.
  LaunchedEffect(current){if(current==opening&&current!=null)load(current)else onDismiss()}
  // Taps are ignored while busy or without a scope.
  val refresh={if(!busy&&current!=null)scope.launch{load(current)}}
  val loaded=settings
  if(loaded==null) SubpageScaffold("记录项目",onDismiss,Modifier.testTag("record-settings-loading"),false,actions={PageRefreshMenu("记录项目",refresh,"record-settings-refresh",!busy)},content={RefreshableBox(busy,refresh,Modifier.fillMaxSize()){RecordSettingsRefreshContent(busy,error)}})
  else RecordModuleSettingsEditor(loaded,busy,error,onDismiss){enabled,diaper->val active=current?:return@RecordModuleSettingsEditor;if(busy)return@RecordModuleSettingsEditor;busy=true;error=null;scope.launch{try{val saved=repository.save(active,loaded,enabled,diaper);if(active==currentScope()){settings=saved;onSaved()}}catch(e:CancellationException){throw e}catch(e:Exception){if(active==currentScope())error=e.errorText()}finally{if(active==currentScope())busy=false}}}
}

/**
 * SharedSettingsUnavailable and CloudException CONFLICT or FORBIDDEN get their own messages. Other
 * cloud failures and all other exceptions share one generic message.
 */
private fun Exception.errorText():String=when(this){is SharedSettingsUnavailable->"暂时无法修改共享设置，请稍后再试。";is CloudException->when(failure){CloudFailure.CONFLICT->"其他家庭成员已经修改设置，请更新后重新核对。";CloudFailure.FORBIDDEN->"当前角色不能修改记录项目。";else->"设置暂未确认保存，请更新后核对。"}else->"设置暂未确认保存，请更新后核对。"}
