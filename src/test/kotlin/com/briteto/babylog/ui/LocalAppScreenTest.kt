/*
 * Drives LocalApp on a real ComponentActivity with Robolectric, reaching Compose nodes through
 * their test tags and invoking their semantics actions directly. settle alternates main-looper
 * idling with short real sleeps until a condition holds and the model is not busy, because frames
 * run on the looper's clock and Room runs on its own threads. The editor opens as a dialog, so its
 * fields are found from ShadowDialog's latest window rather than from the activity's view.
 */
package com.briteto.babylog.ui

import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.all
import com.briteto.babylog.composeRoot
import com.briteto.babylog.domain.DiaperKind
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import com.briteto.babylog.privacy.PrivacyScope
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The local screen as MainActivity shows it: its editor saves a new feed as new and an edited one as an edit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LocalAppScreenTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    /**
     * Built through the same factory over the app's repository, so the model and the screen share
     * one database.
     */
    private val model = LocalViewModel.factory(app.repository).create(LocalViewModel::class.java)

    /**
     * Gives up silently at 30 seconds instead of failing, and then idles a further 100 ms so the
     * last frame is applied.
     */
    private fun settle(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 30_000
        // Frames wait on the looper's clock, and Room's work on its own threads.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (!(until() && !model.state.value.busy) && System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Takes the first unmerged semantics node whose TestTag equals the tag. first() throws if none
     * exists, for example when a dialog is not open yet.
     */
    private fun View.node(tag: String) = composeRoot(this)!!.also {
        // Robolectric draws nothing, and Compose lays out changed content while drawing; a layout pass does it here.
        (it as View).requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }.semanticsOwner.unmergedRootSemanticsNode.all()
        .first { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == tag }

    /**
     * Calls the node's OnClick lambda directly, bypassing touch input. The !! fails if the node
     * has no click action.
     */
    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()

    private fun SemanticsNode.type(text: String) = config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))

    /** The local screen after consent, with a baby recorded. */
    private fun open(): View {
        // Local-records consent comes first, because the model refuses to save a baby without it.
        app.privacyConsent.accept(PrivacyScope.LOCAL_RECORDS, guardianConfirmed = true)
        model.saveBaby("小米", LocalDate.now().minusDays(20))
        settle { model.state.value.baby != null }
        // The content is set after setup(), so the screen composes over a baby that already
        // exists.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BabyLogTheme { LocalApp(model) } }
        settle()
        return activity.window.decorView
    }

    @Test
    fun aFeedIsRecordedThenEditedThroughTheEditor() {
        val screen = open()
        // Opens the feed editor as a dialog.
        screen.node("add-FEED").click()
        settle()
        ShadowDialog.getLatestDialog().window!!.decorView.run {
            node("record-milk").type("150")
            settle()
            node("save-form").click()
        }
        settle { model.state.value.records.isNotEmpty() }
        val feed = model.state.value.records.single()
        // FORMULA was saved although the editor was only given the amount.
        assertEquals(150 to MilkKind.FORMULA, feed.milkMl to feed.milkKind)
        screen.node("edit-${feed.id}").click()
        settle()
        ShadowDialog.getLatestDialog().window!!.decorView.run {
            node("record-milk").type("90")
            settle()
            node("save-form").click()
        }
        settle { model.state.value.records.single().milkMl == 90 }
        assertNull(model.state.value.error)
        // The same id after saving means the editor updated the record instead of adding a second
        // one.
        assertEquals(feed.id, model.state.value.records.single().id)
    }

    @Test
    fun anEditedDiaperKeepsItsOwnTime() {
        val screen = open()
        // 10:00 yesterday in the system zone, which the screen only lists after moving back one
        // day.
        val start = LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()
        model.save(Record("diaper-1", model.state.value.baby!!.id, RecordKind.DIAPER, start, diaperKind = DiaperKind.WET, createdAt = start, updatedAt = start), editing = false)
        settle { model.state.value.records.isNotEmpty() }
        screen.node("previous-day").click()
        settle()
        screen.node("edit-diaper-1").click()
        settle()
        // Saves the editor without changing anything.
        ShadowDialog.getLatestDialog().window!!.decorView.node("save-form").click()
        // The new updatedAt shows the save finished, and start must still equal the original
        // 10:00.
        settle { model.state.value.records.single().updatedAt != start }
        assertEquals(start, model.state.value.records.single().start)
    }
}
