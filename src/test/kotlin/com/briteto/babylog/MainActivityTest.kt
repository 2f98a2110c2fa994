/*
 * Robolectric tests drive the real MainActivity through its Compose semantics tree, finding nodes
 * by test tag and invoking their click actions. start resets the Compose UI thread, optionally
 * starts the stub server and sets the cloud properties, then brings the activity up. settle pumps
 * snapshot notifications and the main looper until a condition holds or 30 seconds pass. Every
 * test must call start, because stop tears down the lateinit screen. Teardown waits for the
 * recomposer count to return to its starting value before closing the server.
 */
package com.briteto.babylog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.briteto.babylog.privacy.PrivacyScope
import com.briteto.babylog.stubs.StubServer
import com.briteto.babylog.widget.WidgetIntents
import com.briteto.babylog.widget.WidgetTapAction
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The start as the manifest makes it: BabyLogApplication, then MainActivity resumed, with the cloud off or on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    private var server: StubServer? = null
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * The count of running recomposers before this test's activity exists; teardown waits until
     * the count is back to it.
     */
    private val recomposers = Recomposer.runningRecomposers.value.size

    @After
    fun stop() {
        // The properties are cleared so that a later test started with cloud = false does not
        // still see a cloud URL.
        System.clearProperty("babylog.cloud.url")
        System.clearProperty("babylog.cloud.key")
        screen.pause().stop().destroy()
        // The composition's recomposer shuts down on the next frames.
        settle { Recomposer.runningRecomposers.value.size <= recomposers }
        // The server is closed only after the activity is destroyed and its recomposer has
        // stopped.
        server?.close()
    }

    private fun start(cloud: Boolean, intent: Intent? = null) {
        // This must come before the activity is built, or its frames would be scheduled on a
        // choreographer from an earlier test.
        freshComposeUiThread()
        if (cloud) {
            // The cloud properties are set before the activity is built, so the start already sees
            // the stub server.
            System.setProperty("babylog.cloud.url", StubServer().also { server = it }.baseUrl)
            System.setProperty("babylog.cloud.key", "local-anon-key")
        }
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /**
     * Each round flushes Compose state writes, advances the main looper's clock by 20 ms and
     * sleeps 5 ms of real time, which lets the app's own threads run.
     */
    private fun settle(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        } while (!until() && System.currentTimeMillis() < deadline)
        // On timeout the failure message lists the test tags currently on screen.
        check(until()) { "timed out on " + composeRoot(screen.get().window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.all()?.mapNotNull { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } } }
        // An extra 100 ms lets work started by the last change finish even after the condition
        // holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun find(tag: String): SemanticsNode? {
        val root = composeRoot(screen.get().window.decorView)!!
        // Robolectric draws nothing, and Compose lays out changed content while drawing; a layout pass does it here.
        (root as View).requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // This searches the unmerged tree, so tags on nodes merged into a parent are still found;
        // the first match wins, and null means none.
        return root.semanticsOwner.unmergedRootSemanticsNode.all().firstOrNull { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == tag }
    }

    private fun node(tag: String): SemanticsNode {
        // This waits up to the settle deadline for the tag to appear and then fails through check.
        settle { find(tag) != null }
        return find(tag)!!
    }

    private fun click(tag: String) = node(tag).press()

    /** Clicks the node or its nearest clickable ancestor. */
    private fun SemanticsNode.press() {
        // Both clickTarget and the !! here throw when neither the node nor any ancestor has a
        // click action.
        clickTarget().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    @Test
    fun localRecordsOpenAfterTheConsentScreen() {
        start(cloud = false)
        // Without consent the local workspace asks for it before anything is entered.
        click("create-baby")
        node("privacy-consent-LOCAL_RECORDS")
        // Accept stays disabled after the notice and local boxes are ticked, and becomes usable
        // only once the guardian box is ticked as well.
        assertTrue(SemanticsProperties.Disabled in node("privacy-accept").config)
        click("privacy-consent-notice")
        click("privacy-consent-local")
        assertTrue(SemanticsProperties.Disabled in node("privacy-accept").config)
        click("privacy-consent-guardian")
        click("privacy-accept")
        // This waits for the stored consent and for the consent screen to leave the tree.
        settle { app.privacyConsent.snapshot().localAccepted && find("privacy-consent-LOCAL_RECORDS") == null }
        node("create-baby")
    }

    @Test
    fun theLocalExportWritesTheWorkspaceToTheChosenDocument() {
        // Consent and a baby are stored before start, so the local workspace opens directly
        // without the consent screen.
        app.privacyConsent.accept(PrivacyScope.LOCAL_RECORDS, guardianConfirmed = true)
        runBlocking { app.repository.saveBaby("小米", LocalDate.now().minusDays(20)) }
        start(cloud = false)
        click("tab-2")
        click("export-local")
        // The warning dialog hands on to the document picker.
        ShadowDialog.getLatestDialog().window!!.decorView.let { dialog ->
            composeRoot(dialog)!!.semanticsOwner.unmergedRootSemanticsNode.all()
                .first { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == "导出" } == true }
                .press()
        }
        // The activity started for a result is taken as the picker, and the result below is
        // answered to that same intent.
        val picker = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val document = Uri.parse("content://documents/export.json")
        val written = ByteArrayOutputStream()
        // The export's write to the chosen URI lands in written, which the assertions then read.
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        settle { written.size() > 0 }
        assertTrue(written.toString(Charsets.UTF_8).contains("小米"))
    }

    @Test
    fun theCloudStartAcknowledgesItsNoticeAndShowsTheLogin() {
        start(cloud = true)
        node("cloud-login")
        assertTrue(app.privacyConsent.snapshot().cloudAccepted)
    }

    @Test
    fun theAppleCallbackIsRoutedToTheCloudSignIn() {
        start(cloud = true)
        node("cloud-apple")
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("com.briteto.babylog.localdebug://auth/callback?code=abc"))
        // The manifest routes this callback URI to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(callback, 0)!!.activityInfo.name)
        // No sign-in was started on this device, so the callback is refused.
        screen.newIntent(callback)
        settle {
            composeRoot(screen.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode.all()
                .any { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { t -> t.text == "登录链接已失效，请重新发起 Apple 登录。" } == true }
        }
    }

    @Test
    fun aWidgetTapStartsOnTheCloudAndClosesTheLocalWorkspace() {
        // This tap intent is built for widget id 7.
        val tap = WidgetIntents.tapIntent(app, 7, WidgetTapAction.OPEN_HOME)
        start(cloud = true, tap)
        node("cloud-login")
        // The tap is consumed, so a recreation doesn't handle it again.
        assertFalse(screen.get().intent.hasExtra(WidgetIntents.EXTRA_WIDGET_ID))

        click("cloud-open-local")
        node("create-baby")
        // A later widget tap brings back the cloud login and removes the local workspace from the
        // screen.
        screen.newIntent(WidgetIntents.tapIntent(app, 7, WidgetTapAction.OPEN_HOME))
        node("cloud-login")
        assertNull(find("create-baby"))
    }
}
