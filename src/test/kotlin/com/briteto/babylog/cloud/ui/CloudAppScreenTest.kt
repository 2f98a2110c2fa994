/*
 * Drives the cloud screens end to end through Compose semantics nodes found by test tag, text or
 * description, in a 400 by 1600 dp window. Each test opens the screen, usually seeds server rows,
 * clicks, and then polls with settle until the view model's state or the server store shows the
 * result. CloudScreens provides the helpers: open, onMePage, onHome, onGrowth, the seed functions,
 * serverEvents and the node finders. Most tests start signed in with a selected baby; the login
 * tests open signed out. The server store is read inside synchronized blocks on the store.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.briteto.babylog.all
import com.briteto.babylog.cloud.auth.AuthState
import com.briteto.babylog.stubs.str
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The cloud screens as CloudApp draws them, over the view model that CloudViewModel.factory makes
 * from the app's parts, against the stand-in backend. Phone sign-in can't run while its patterns
 * are blank, so a signed-in screen starts from a session the server issued, kept in an encrypted
 * store of the app's kind; Robolectric's HttpURLConnection refuses PATCH, so calls go through Ktor's
 * CIO engine. The blanked literals leave the app's environment id blank, and a supplement scope needs
 * one, so the view model and the reminders are given one environment of their own, as the feature tests do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CloudAppScreenTest : CloudScreens() {
    /**
     * Opens signed out, so the login screen is shown.
     */
    @Test
    fun loginScreenShowsThePhoneCheckRefusingTheNumber() {
        val screen = open(signedIn = false)
        assertNotNull(find("cloud-login"))
        // With no code entered the screen doesn't offer to sign in.
        node("cloud-phone").type("13800000000")
        assertFalse(node("cloud-login-submit").enabled())

        // The phone check's patterns are blank, so the number is refused before any call.
        node("cloud-send-code").click()
        // The refusal arrives asynchronously, so the test waits for the model's error before
        // comparing it.
        settle { model.login.value.error != null }
        assertEquals("请检查手机号、验证码和密码格式。", model.login.value.error)
        // Reads the Text property of every node under the error tag. The check passes if any node
        // shows exactly the model's error.
        assertTrue(node("cloud-login-error").all().any { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == model.login.value.error } == true })
        assertTrue(screen.isAttachedToWindow)
    }

    /**
     * Apple sign-in opens the backend's authorize page in another activity.
     */
    @Test
    fun appleSignInOpensItsPageAndItsCallbackStopsAtTheBlankQuery() {
        open(signedIn = false)
        node("cloud-apple").click()
        val activity = shadowOf(screen!!.get())
        // Waits for the launched activity; its data URI is the authorize page.
        settle { activity.peekNextStartedActivity() != null }
        val page = activity.nextStartedActivity.data!!
        assertEquals(server.baseUrl + "/auth/v1/authorize", page.toString().substringBefore('?'))
        assertEquals("apple", page.getQueryParameter("provider"))
        val callback = page.getQueryParameter("redirect_to")!!
        // The redirect sends the user back to the debug app's callback scheme, with the attempt's
        // parameters after the query mark.
        assertEquals("com.briteto.babylog.localdebug://auth/callback", callback.substringBefore('?'))
        // The callback carries the attempt's state back, but the blanked query split can't read it.
        model.callback("$callback&code=abc")
        text("登录链接已失效，请重新发起 Apple 登录。")
        // The failed callback leaves the session signed out.
        assertTrue(model.session.value is AuthState.SignedOut)
    }

    /**
     * A diaper quick-add saved from home reaches the server.
     */
    @Test
    fun homeQuickRecordIsSavedOnTheServer() {
        open()
        val baby = seedBaby()
        model.babies()
        settle { model.cloud.value.selectedBabyId == baby }
        node("cloud-add-DIAPER").click()
        text("保存").click()
        // Waits first for the server row, then for the model's event list, since the two update
        // separately.
        settle { serverEvents(baby).any { it.str("type") == "diaper" } }
        // Exactly one row, so the save wrote once.
        assertEquals(1, serverEvents(baby).size)
        settle { model.cloud.value.events.any { it.type == "diaper" } }
    }

    /**
     * A long press on a timeline record opens its menu, and the delete is confirmed.
     */
    @Test
    fun timelineRecordIsDeletedThenRestoredFromTheSnackbar() {
        open()
        val baby = seedBaby()
        val id = seedDiaper(baby)
        model.babies()
        settle { model.cloud.value.events.any { it.id == id } }
        node("nav-timeline").click()
        node("cloud-record-$id").longClick()
        node("cloud-delete-$id").click()
        node("cloud-confirm-delete").click()
        // Deletion sets deleted_at on the server row. single() also shows that the later restore
        // clears it on that same row rather than adding a new one.
        settle { serverEvents(baby).single().str("deleted_at") != null }

        text("撤销").click()
        settle { serverEvents(baby).single().str("deleted_at") == null }
        settle { model.cloud.value.events.any { it.id == id } }
    }

    /**
     * Opens the Me page.
     */
    @Test
    fun mePageRowsOpenTheirPages() {
        onMePage()
        // Each row opens its page, whose back returns to the Me page.
        for ((row, page) in listOf(
            "me-reminders" to "page-reminders", "me-privacy" to "page-privacy", "me-family" to "page-family",
            "me-widget-display" to "page-widget-display", "me-about-updates" to "page-about-updates",
            "me-telemetry" to "telemetry-settings",
        )) {
            // Each page must appear and the Me page leave the tree. The back control is found by
            // its content description.
            node(row).click()
            node(page)
            assertNull(find("me-page"))
            described("返回").click()
            node("me-page")
            assertNull(find(page))
        }
    }

    /**
     * With the network off, the save is queued as a pending operation and the server gets nothing.
     */
    @Test
    fun syncPageResolvesAWriteThatWaitedOffline() {
        open()
        val baby = seedBaby()
        model.babies()
        settle { model.cloud.value.selectedBabyId == baby }
        network.offline = true
        node("cloud-add-DIAPER").click()
        text("保存").click()
        settle { model.cloud.value.pendingOperations.isNotEmpty() }
        assertTrue(serverEvents(baby).isEmpty())

        network.offline = false
        // Back online, the retry on the sync page, reached from the capsule, sends the queued
        // write and empties the queue.
        node("sync-capsule").click()
        node("cloud-sync")
        node("cloud-retry").click()
        settle { serverEvents(baby).isNotEmpty() }
        settle { model.cloud.value.pendingOperations.isEmpty() }
    }

    /**
     * Logging out from the Me page returns to the login screen and leaves the session not signed
     * in.
     */
    @Test
    fun logoutFromTheMePageSignsOut() {
        open()
        seedBaby()
        model.babies()
        settle { model.cloud.value.selectedBabyId != null }
        node("nav-me").click()
        node("cloud-logout").click()
        node("cloud-login")
        assertTrue(model.session.value !is com.briteto.babylog.cloud.auth.AuthState.SignedIn)
    }

    /**
     * Saving the baby profile with no name shows its validation message and creates no babies row.
     */
    @Test
    fun admissionRefusesABlankNameThenCreatesTheBaby() {
        open()
        model.babies()
        node("cloud-add-baby").click()
        node("page-baby-profile")
        text("保存").click()
        text("请检查姓名、日期、称谓和成长月龄资料；姓名和称谓最多24个字。")
        assertTrue(synchronized(server.store) { server.store.rows("babies").isEmpty() })

        field("宝宝名称").type("大米")
        text("保存").click()
        // After a name is typed, the baby is created on the server, listed and selected, and the
        // profile page closes.
        settle { model.cloud.value.babies.any { it.name == "大米" } }
        val baby = synchronized(server.store) { server.store.rows("babies").single() }
        assertEquals("大米", baby.str("name"))
        settle { model.cloud.value.selectedBabyId == baby.str("id") }
        assertNull(find("page-baby-profile"))
    }

    /**
     * Joins another owner's baby with an invite code typed on the join form.
     */
    @Test
    fun inviteCodeJoinsTheFamily() {
        open()
        model.babies()
        // The join form gives way to a spinner while the babies load.
        settle { model.cloud.value.babiesLoaded }
        val owner = UUID.randomUUID().toString()
        val baby = seedBabyOf(owner, "小米")
        synchronized(server.store) {
            // Inserts a caregiver invite straight into the server store, expiring in one hour, for
            // a baby owned by a random user id.
            server.store.insert("baby_invites", buildJsonObject {
                put("id", UUID.randomUUID().toString())
                put("baby_id", baby)
                put("code", "ABCD2345")
                put("role", "caregiver")
                put("expires_at", Instant.now().plus(1, ChronoUnit.HOURS).toString())
                put("created_by", owner)
                put("created_at", Instant.now().toString())
            })
        }
        // The code is typed in lower case against the stored upper case, and the join later
        // succeeds with it.
        node("join-code").type("abcd2345")
        // The screen asks for the baby's name before it offers to join.
        assertFalse(node("join-submit").enabled())
        node("join-baby-name").type("大米")
        node("join-relationship").type("奶奶")
        node("join-submit").click()
        // A name that doesn't match is refused with the family page's own reason.
        text("邀请码可能已失效，或宝宝姓名不匹配，请向邀请人核对。")
        node("join-baby-name").type("小米")
        node("join-submit").click()
        settle { model.cloud.value.selectedBabyId == baby }
        // After the join there is exactly one membership row: it belongs to the signed-in user and
        // carries the typed relationship.
        val member = synchronized(server.store) { server.store.rows("baby_members").single() }
        assertEquals(userId, member.str("user_id"))
        assertEquals("奶奶", member.str("relationship"))
    }

    /**
     * Asks for a caregiver invite from the family page and expects its code to appear in the page
     * text.
     */
    @Test
    fun familyPageCreatesAnInvite() {
        open()
        val baby = seedBaby()
        model.babies()
        settle { model.cloud.value.selectedBabyId == baby }
        node("nav-me").click()
        node("me-family").click()
        text("邀请照护者").click()
        settle { synchronized(server.store) { server.store.rows("baby_invites").isNotEmpty() } }
        val invite = synchronized(server.store) { server.store.rows("baby_invites").single() }
        assertEquals("caregiver", invite.str("role"))
        text("邀请码：" + invite.str("code"))
    }

    /**
     * Switches the selected baby from the baby sheet.
     */
    @Test
    fun babySheetSwitchesTheSelectedBaby() {
        open()
        val first = seedBaby()
        val second = seedBaby("大米")
        model.babies()
        settle { model.cloud.value.babies.size == 2 && model.cloud.value.selectedBabyId != null }
        // Targets whichever baby is not selected, so the test holds no matter which one was
        // selected first.
        val other = if (model.cloud.value.selectedBabyId == first) second else first
        node("nav-me").click()
        node("me-switch-baby").click()
        node("cloud-baby-$other").click()
        settle { model.cloud.value.selectedBabyId == other }
    }
    /**
     * On the record modules page, picks the poop-only diaper scope and turns off the sleep module.
     */
    @Test
    fun recordModulesPageSavesTheFamilysDiaperScopeAndHomeDropsAnUntrackedSleep() {
        val baby = onMePage()
        node("me-record-modules").click()
        text("只记录便便").click()
        // Several nodes carry the sleep tag, so the click goes to the first one with a click
        // action.
        node("tracking-module-sleep").all().first { SemanticsActions.OnClick in it.config }.click()
        text("保存").click()
        settle { synchronized(server.store) { server.store.rows("babies").single().str("diaper_tracking_scope") } == "poop_only" }
        assertEquals(baby, synchronized(server.store) { server.store.rows("babies").single().str("id") })
        // The save reloads the babies, which closes the page; home has the saved modules.
        node("nav-home").click()
        // The feeding quick-add stays while the sleep card leaves home.
        node("cloud-add-FEED")
        settle { find("home-sleep-card") == null }
    }

    /**
     * Sets a feeding reminder once notification permission is granted.
     */
    @Test
    fun remindersPageWaitsForPermissionThenSchedulesAFeedingReminder() {
        onMePage()
        node("me-reminders").click()
        // Without notification permission the reminder can't be set.
        assertFalse(text("设置喂养提醒").enabled())
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The permission is granted from outside the screen. The activity is paused and resumed
        // before the button is expected to enable.
        screen!!.pause().resume()
        settle { text("设置喂养提醒").enabled() }
        text("设置喂养提醒").click()
        text("保存").click()
        // The reminder is saved, and the page then offers to change it.
        settle { model.reminders.state.value.reminders.any { it.kind == com.briteto.babylog.reminders.ReminderKind.FEEDING } }
        text("更改喂养提醒")
    }

    /**
     * Clearing the cache empties the model's babies while the server still holds one babies row.
     */
    @Test
    fun privacyPageClearsTheLocalCache() {
        onMePage()
        node("me-privacy").click()
        text("清理缓存").click()
        text("继续清理").click()
        // The account's downloaded babies leave the device; the cloud keeps them.
        settle { model.cloud.value.babies.isEmpty() }
        assertEquals(1, synchronized(server.store) { server.store.rows("babies").size })
    }

    /**
     * Deleting the baby removes it from the server and then from the model.
     */
    @Test
    fun privacyPageDeletesTheBaby() {
        onMePage()
        node("me-privacy").click()
        text("删除宝宝").click()
        text("继续删除").click()
        settle { synchronized(server.store) { server.store.rows("babies").isEmpty() } }
        settle { model.cloud.value.babies.isEmpty() }
    }

    /**
     * Requesting account deletion writes a request row for the signed-in user.
     */
    @Test
    fun privacyPageRequestsAccountDeletion() {
        onMePage()
        node("me-privacy").click()
        text("申请注销账号").click()
        text("继续删除").click()
        settle { synchronized(server.store) { server.store.rows("account_deletion_requests").any { it.str("user_id") == userId } } }
        // The receipt stays on the device; the sign-out that follows runs on the app's own session.
        text("刷新注销状态")
    }
    /**
     * Picks the 14-day period in the stats tab.
     */
    @Test
    fun statsTabLoadsTheChosenPeriod() {
        val baby = onHome()
        seedDiaper(baby)
        node("nav-stats").click()
        node("cloud-stats")
        // The period chips wait for the first load.
        settle { model.stats.value.let { it.result != null && !it.loading } }
        // The 14-day chip is pressed only after the first load, and the test then waits for a new
        // result for that period.
        node("stats-period-14").click()
        settle { model.stats.value.let { it.days == 14 && it.result != null && !it.loading } }
    }

    /**
     * Starts the nursing timer from home for a baby born two months ago, opens its sheet and
     * finishes it.
     */
    @Test
    fun nursingTimerFinishesIntoAFeeding() {
        // The home tab offers the breast-feeding timer to babies up to six months old.
        val baby = onHome(born = java.time.LocalDate.now().minusMonths(2).toString())
        text("快捷喂奶").click()
        settle { model.timer.value != null }
        node("home-open-timer").click()
        node("nursing-sheet")
        node("nursing-finish").click()
        // The finished timer is saved as a feeding event.
        settle { serverEvents(baby).any { it.str("type") == "feeding" } }
    }

    /**
     * Opens the water editor from the other record types.
     */
    @Test
    fun otherRecordTypesOpenTheWaterEditorWhichNeedsAnAmount() {
        val baby = onHome()
        node("cloud-add-OTHER").click()
        node("cloud-other-add-WATER").click()
        node("record-save").click()
        // Saving without an amount shows the amount message. A preset then fills the amount, and
        // the water record is stored with type feeding.
        text("请填写水量或大致水量")
        node("record-water-preset-halfCup").click()
        node("record-save").click()
        settle { serverEvents(baby).any { it.str("type") == "feeding" } }
    }

    /**
     * In growth history, saving before any measurement is entered writes nothing.
     */
    @Test
    fun growthHistoryAddsAMeasurementOnceOneIsEntered() {
        val baby = onGrowth()
        text("身体测量").click()
        node("growth-history-empty")
        node("growth-add-measurement").click()
        node("record-save").click()
        assertTrue(serverEvents(baby).isEmpty())
        node("record-weight").type("7.5")
        node("record-save").click()
        // A 7.5 weight is saved as a measurement event and listed on the page.
        settle { serverEvents(baby).any { it.str("type") == "measurement" } }
        // The page shows the saved measurement without a refresh.
        text("体重 7.5 kg")
    }

    /**
     * Starts together mode from the baby sheet, then records a diaper for both babies.
     */
    @Test
    fun togetherModeStartsFromTheBabySheetAndRecordsForBoth() {
        open()
        val first = seedBaby()
        val second = seedBaby("大米")
        val slept = Instant.now().minus(1, ChronoUnit.HOURS)
        // Seeds a finished sleep for the first baby, starting an hour ago and lasting 600 seconds,
        // so it shows on today's timeline.
        val sleep = seedEvent(first, "sleep", buildJsonObject { put("sleep_start", slept.toString()); put("sleep_end", slept.plusSeconds(600).toString()) }, slept)
        model.babies()
        settle { model.cloud.value.babies.size == 2 && model.cloud.value.selectedBabyId != null }
        node("nav-me").click()
        node("me-switch-baby").click()
        node("cloud-together-entry").click()
        // The sheet selects the babies that are writable when it opens, so both roles load first.
        settle { model.together.state.value.let { it.active && it.babies.size == 2 && it.babies.values.all { baby -> baby.writable } } }
        node("nav-home").click()
        node("together-home")
        node("together-add-diaper").click()
        node("record-save").click()
        // One save from the together home writes a diaper for each of the two babies.
        settle { listOf(first, second).all { baby -> serverEvents(baby).any { it.str("type") == "diaper" } } }
        node("nav-timeline").click()
        node("together-timeline")
        // A long press on the sleep card opens the record menu, as on the other cards.
        node("cloud-event-$sleep").longClick()
        node("cloud-delete-$sleep")
    }
    /**
     * Opens the family activity page from the family page.
     */
    @Test
    fun familyActivityPageOpensFromTheFamilyPage() {
        onMePage()
        node("me-family").click()
        text("查看家庭动态").click()
        node("family-activity")
        // The account re-check reads the user under a blanked key, so the log reports lost access.
        text("访问权限已变化，请更新家庭资料后重试。")
    }

    /**
     * Choosing protected widgets sets the widget coordinator's privacy mode to PROTECTED.
     */
    @Test
    fun widgetDisplayPageProtectsTheWidgets() {
        onMePage()
        node("me-widget-display").click()
        node("widget-privacy-protected").click()
        settle { app.widgetCoordinator.privacySettings.value.mode == com.briteto.babylog.widget.WidgetPrivacyMode.PROTECTED }
    }

    /**
     * Confirming a supplement plan with no name shows the name-length message. After a name is
     * typed, the plan is saved for this baby.
     */
    @Test
    fun supplementPlanNeedsANameThenIsSaved() {
        val baby = onHome()
        node("home-add-supplement-plan").click()
        node("choice-plans").click()
        node("supplement-plan-add").click()
        node("supplement-plan-confirm").click()
        text("名称请填写1至64个字")
        node("supplement-plan-name").type("维生素D")
        node("supplement-plan-confirm").click()
        settle { synchronized(server.store) { server.store.rows("regular_medications").any { it.str("baby_id") == baby && it.str("name") == "维生素D" } } }
        // The editor closes on the listed plan.
        node("supplement-plan-" + synchronized(server.store) { server.store.rows("regular_medications").single().str("id") })
        settle { find("supplement-plan-confirm") == null }
    }

    /**
     * A preset from the milestone library is saved as a milestone event.
     */
    @Test
    fun milestoneLibraryRecordsAPreset() {
        val baby = onGrowth()
        text("里程碑").click()
        node("milestone-add-gross-first-steps").click()
        node("record-save").click()
        settle { serverEvents(baby).any { it.str("type") == "milestone" } }
    }

    /**
     * Saves a vaccine appointment by name as a planned_vaccines row for this baby.
     */
    @Test
    fun vaccinePlansPageSavesAnAppointment() {
        val baby = onGrowth()
        text("疫苗接种").click()
        node("vaccine-add").click()
        node("vaccine-plan-add-appointment").click()
        node("vaccine-plan-name").type("乙肝疫苗")
        node("record-save").click()
        settle { synchronized(server.store) { server.store.rows("planned_vaccines").any { it.str("baby_id") == baby } } }
    }

    @Test
    fun foodArchiveRefusesABadStartDateThenSavesTheStage() {
        val baby = onGrowth()
        node("growth-food-archive").click()
        node("solid-food-workspace")
        node("food-stage-settings").click()
        node("food-stage-has-date").click()
        // A date with month 13 and day 40 is refused with the date-format message.
        node("food-stage-date").type("2025-13-40")
        node("food-stage-save").click()
        text("请填写有效日期（YYYY-MM-DD）")
        node("food-stage-date").type("2024-07-01")
        node("food-stage-save").click()
        // A valid date is saved to the baby's solid_food_started_at.
        settle { synchronized(server.store) { server.store.rows("babies").single { it.str("id") == baby }.str("solid_food_started_at") } != null }
    }

    /**
     * Saving a birth weight on the baseline page writes a measurement event.
     */
    @Test
    fun baselinePageSavesTheBirthWeight() {
        val baby = onMePage()
        node("baseline-entry").click()
        node("baseline-completion")
        node("baseline-birth-weight").type("3.3")
        node("baseline-save").click()
        settle { serverEvents(baby).any { it.str("type") == "measurement" } }
    }
    /**
     * Entering a temperature.
     */
    @Test
    fun healthEditorAsksHowTheTemperatureWasTakenThenSavesIt() {
        val baby = onHome()
        node("cloud-add-OTHER").click()
        node("cloud-other-add-TEMPERATURE").click()
        node("healthCelsius").type("38.2")
        node("record-save").click()
        // Saving before a measuring method is chosen shows a prompt for it. After the ear method
        // is picked, a temperature event is saved.
        text("请选择测量方式")
        node("choice-ear").click()
        node("record-save").click()
        settle { serverEvents(baby).any { it.str("type") == "temperature" } }
    }
    /**
     * A diaper row added on the server after the timeline is open shows up once the refresh is
     * used.
     */
    @Test
    fun timelineRefreshBringsInAnotherDevicesRecord() {
        val baby = onHome()
        node("nav-timeline").click()
        node("cloud-timeline")
        val id = seedDiaper(baby)
        node("cloud-refresh-menu").click()
        node("timeline-refresh").click()
        node("cloud-record-$id")
    }
    /**
     * Exports the baby's records as JSON to a document the user picks.
     */
    @Test
    fun privacyPageExportsTheBabysRecordsToTheChosenDocument() {
        val baby = onMePage()
        val id = seedDiaper(baby)
        node("me-privacy").click()
        val target = android.net.Uri.parse("content://exports/records.json")
        val written = java.io.ByteArrayOutputStream()
        // Registers an in-memory stream for the content URI through Robolectric's content
        // resolver, so the export's bytes can be read back.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        text("选择位置并导出 JSON").click()
        val activity = screen!!.get()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Answers the document chooser with RESULT_OK and the target URI. The test then waits
        // until the written JSON contains the seeded event's id.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(target))
        settle { written.toString(Charsets.UTF_8).contains(id) }
    }
    /**
     * The home sleep card wakes a baby whose sleep has no end.
     */
    @Test
    fun homeSleepCardWakesTheSleepingBaby() {
        open()
        val baby = seedBaby()
        // Seeds a sleep with empty data, so the sleep is still open.
        val id = seedEvent(baby, "sleep", JsonObject(emptyMap()))
        model.babies()
        settle { model.cloud.value.events.any { it.id == id } }
        node("home-wake-now").click()
        // Waking writes sleep_end into sleep_data on the same single row.
        settle { serverEvents(baby).single().let { (it["sleep_data"] as? JsonObject)?.str("sleep_end") } != null }
    }
}
