/*
 * Builds the together home screen for two babies as a scrolling lazy column. The constructor
 * captures every input the screen needs, and invoking the object as a composable hands those
 * values on to three keyed items: a header with the baby pair, a block of record cards, and a
 * quick-record item. The MutableState fields are not read here; they pass straight to the
 * quick-record item, so it and the caller share the dual-record launch and picker state. Whether
 * the quick-record item appears depends only on writableParticipants.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.CloudEvent
import com.briteto.babylog.cloud.model.CloudState
import com.briteto.babylog.cloud.supplements.SupplementPlan
import com.briteto.babylog.cloud.together.TogetherSession
import com.briteto.babylog.cloud.together.TogetherUiState
import com.briteto.babylog.ui.BabyLogSpacing
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Every field is a val, but the MutableState fields hold contents that can change between
 * recompositions while this instance stays the same.
 */
internal class TogetherHomeList(
    private val firstBaby: CloudBaby,
    private val secondBaby: CloudBaby,
    private val state: CloudState,
    private val today: LocalDate,
    private val zone: ZoneId,
    private val togetherState: TogetherUiState,
    private val model: CloudViewModel,
    private val onOpenPairPicker: () -> Unit,
    private val onManageBabies: () -> Unit,
    private val feedParticipants: List<TogetherParticipantView>,
    private val now: Instant,
    private val medicationParticipants: List<TogetherParticipantView>,
    private val session: TogetherSession,
    private val onToggleSupplement: (CloudBaby, SupplementPlan, CloudEvent?) -> Unit,
    private val sleepParticipants: List<TogetherParticipantView>,
    private val onStartSleep: (CloudBaby) -> Unit,
    private val onWakeNow: (CloudBaby) -> Unit,
    private val onOpenOngoingSleep: (CloudBaby) -> Unit,
    private val diaperParticipants: List<TogetherParticipantView>,
    private val stacked: Boolean,
    private val writableParticipants: List<TogetherParticipantView>,
    private val dualInitialSelectedIds: MutableState<List<String>?>,
    private val dualInitialFeedMethod: MutableState<String?>,
    private val dualInitialDiaperType: MutableState<String?>,
    private val dualLaunchNonce: MutableState<Long>,
    private val dualMode: MutableState<TogetherDualRecordMode?>,
    private val targetBabyChooserKind: MutableState<String?>,
    private val otherPickerOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The test tag lets UI tests find this list by the name together-home.
        val modifier = Modifier.fillMaxSize().testTag("together-home")
        // Horizontal padding uses page spacing, and the bottom gets a fixed 80.dp so the last item
        // can scroll clear of the bottom edge; the top gets none.
        val contentPadding = PaddingValues(start = BabyLogSpacing.page, end = BabyLogSpacing.page, bottom = 80.dp)
        // Puts an lg gap between neighbouring items only, not before the first item or after the
        // last.
        val verticalArrangement = Arrangement
            .spacedBy(BabyLogSpacing.lg)
        LazyColumn(
            modifier = modifier,
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
        ) {
            // Stable string keys let the lazy column keep each item's state when the add item
            // appears or disappears.
            item("header") {
                TogetherHomeHeaderContent(this@TogetherHomeList.firstBaby, this@TogetherHomeList.secondBaby, this@TogetherHomeList.state, this@TogetherHomeList.today, this@TogetherHomeList.zone, this@TogetherHomeList.togetherState, this@TogetherHomeList.model, this@TogetherHomeList.onOpenPairPicker, this@TogetherHomeList.onManageBabies)
            }
            // The header and the cards are always present, whatever the participant lists contain,
            // even when all of them are empty.
            item("cards") {
                TogetherHomeCards(this@TogetherHomeList.stacked, this@TogetherHomeList.feedParticipants, this@TogetherHomeList.medicationParticipants, this@TogetherHomeList.now, this@TogetherHomeList.model, this@TogetherHomeList.today, this@TogetherHomeList.zone, this@TogetherHomeList.session, this@TogetherHomeList.togetherState, this@TogetherHomeList.onToggleSupplement, this@TogetherHomeList.sleepParticipants, this@TogetherHomeList.diaperParticipants, this@TogetherHomeList.onStartSleep, this@TogetherHomeList.onWakeNow, this@TogetherHomeList.onOpenOngoingSleep)
            }
            // The add card is only offered when at least one participant can be written to.
            if (!this@TogetherHomeList.writableParticipants.isEmpty()) {
                // Only this item receives the shared MutableState values, so dual-record state is
                // changed from here and not by the header or the cards.
                item("add") {
                    TogetherQuickRecordItemContent(this@TogetherHomeList.writableParticipants, this@TogetherHomeList.stacked, this@TogetherHomeList.togetherState, this@TogetherHomeList.dualInitialSelectedIds, this@TogetherHomeList.dualInitialFeedMethod, this@TogetherHomeList.dualInitialDiaperType, this@TogetherHomeList.dualLaunchNonce, this@TogetherHomeList.dualMode, this@TogetherHomeList.targetBabyChooserKind, this@TogetherHomeList.otherPickerOpen)
                }
            }
        }
    }
}
