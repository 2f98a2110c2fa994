/*
 * Exercises the local workspace through LocalViewModel over the app's repository and database:
 * baby profile, records, erase, JSON export, appearance and validation errors. awaitState is the
 * only synchronisation. It idles the main looper, where the model's coroutines run, and polls real
 * time for Room. Most cases call withBaby first, because saves are refused until local consent is
 * accepted and a profile exists. Errors stay in state until clearError, so each failed step clears
 * them before the next.
 */
package com.briteto.babylog.ui

import android.os.Looper
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.cloud.rights.ExportDestination
import com.briteto.babylog.domain.DiaperKind
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import com.briteto.babylog.privacy.LocalWorkspaceExporter
import com.briteto.babylog.privacy.PrivacyScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local workspace jobs, through LocalViewModel as MainActivity builds it over the app's repository. */
@RunWith(RobolectricTestRunner::class)
class LocalWorkspaceTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication
    private val model = LocalViewModel.factory(app.repository).create(LocalViewModel::class.java)
    private val birthday = LocalDate.now().minusMonths(2)
    /**
     * Drops seconds and moves back one hour, so 14:37:52 becomes 13:37:00.
     */
    private val hourAgo = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(1, ChronoUnit.HOURS)

    /** Runs the main looper (the model's scope) until [done] holds; Room works on its own threads. */
    private fun awaitState(done: (LocalState) -> Boolean): LocalState {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = model.state.value
            if (!state.busy && !state.loading && done(state)) return state
            Thread.sleep(5)
        }
        throw AssertionError("state never settled: ${model.state.value}")
    }

    private fun withBaby(): LocalState {
        app.privacyConsent.accept(PrivacyScope.LOCAL_RECORDS, guardianConfirmed = true)
        model.saveBaby("小米", birthday)
        return awaitState { it.baby != null }
    }

    /**
     * The id is "r-" plus the kind name, so each kind gets one fixed id. SLEEP ends 40 minutes
     * after its start, FEED carries 120 ml of formula, and DIAPER is wet.
     */
    private fun record(kind: RecordKind, babyId: String, start: Instant = hourAgo) = Record(
        id = "r-${kind.name}",
        babyId = babyId,
        kind = kind,
        start = start,
        end = if (kind == RecordKind.SLEEP) start.plus(40, ChronoUnit.MINUTES) else null,
        milkMl = if (kind == RecordKind.FEED) 120 else null,
        milkKind = if (kind == RecordKind.FEED) MilkKind.FORMULA else null,
        diaperKind = if (kind == RecordKind.DIAPER) DiaperKind.WET else null,
        createdAt = start,
        updatedAt = start,
    )

    @Test
    fun appearanceChoiceIsKeptForTheNextStart() {
        app.appearance.set(AppearancePreference.DARK)
        assertEquals(AppearancePreference.DARK, app.appearance.preference.value)
        // A fresh AppearanceStore reads back DARK, so the choice is persisted and not only held in
        // memory.
        assertEquals(AppearancePreference.DARK, AppearanceStore(app).preference.value)
        // DARK reports dark even when the system is light.
        assertTrue(AppearanceStore(app).preference.value.isDark(systemDark = false))
    }

    @Test
    fun babyProfileIsCreatedThenEdited() {
        val created = withBaby()
        assertEquals("小米", created.baby!!.name)
        assertEquals(birthday, created.baby!!.birthDate)
        // The name carries surrounding spaces and the birthday moves three days earlier.
        model.saveBaby("  米粒 ", birthday.minusDays(3))
        val edited = awaitState { it.baby?.name == "米粒" }
        // The profile keeps its id, so saving again edits it instead of adding a new one.
        assertEquals(created.baby!!.id, edited.baby!!.id)
        assertEquals("米粒", edited.baby!!.name)
        assertEquals(birthday.minusDays(3), edited.baby!!.birthDate)
    }

    @Test
    fun feedSleepAndDiaperAreRecordedEditedAndDeleted() {
        val babyId = withBaby().baby!!.id
        // Each kind is added, edited and deleted in turn, so the fixed ids never collide.
        for (kind in RecordKind.entries) {
            model.save(record(kind, babyId), editing = false)
            val added = awaitState { state -> state.records.any { it.kind == kind } }.records.single { it.kind == kind }
            // The edit adds a note and moves the start five minutes earlier.
            model.save(added.copy(note = "夜里", start = added.start.minus(5, ChronoUnit.MINUTES)), editing = true)
            val edited = awaitState { state -> state.records.single { it.kind == kind }.note == "夜里" }.records.single { it.kind == kind }
            assertEquals(added.start.minus(5, ChronoUnit.MINUTES), edited.start)
            // The first creation time stays; the update time moves on.
            assertEquals(added.createdAt, edited.createdAt)
            model.delete(edited)
            // The record is gone before the next kind starts.
            awaitState { state -> state.records.none { it.kind == kind } }
        }
    }

    @Test
    fun eraseAllRemovesTheProfileAndEveryRecord() {
        val babyId = withBaby().baby!!.id
        model.save(record(RecordKind.FEED, babyId), editing = false)
        awaitState { it.records.size == 1 }
        // Erasing is expected to leave no profile, no records and no error.
        model.eraseAll()
        val state = awaitState { it.baby == null && it.records.isEmpty() }
        assertNull(state.error)
    }

    @Test
    fun exportWritesTheProfileAndRecordsAsJson() {
        val baby = withBaby().baby!!
        model.save(record(RecordKind.DIAPER, baby.id), editing = false)
        awaitState { it.records.size == 1 }
        val output = ByteArrayOutputStream()
        var aborted = false
        // Serves the in-memory buffer as the export target and records whether the exporter
        // aborted.
        val destination = object : ExportDestination {
            override fun open() = output
            override fun abort() { aborted = true }
        }
        val count = runBlocking {
            // The exporter is given a working directory under the cache directory.
            LocalWorkspaceExporter(app.database).export(File(app.cacheDir, "local-rights-export"), destination, baby.id)
        }
        // The count returned is the number of exported records.
        assertEquals(1, count)
        val json = Json.parseToJsonElement(output.toString(Charsets.UTF_8.name())).jsonObject
        assertEquals("小米", json["baby"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals("DIAPER", json["records"]!!.jsonArray.single().jsonObject["kind"]!!.jsonPrimitive.content)
        assertEquals(1, json["record_count"]!!.jsonPrimitive.int)
        // The working directory must exist and be empty, or listFiles would return null and !!
        // would fail.
        assertTrue(!aborted && File(app.cacheDir, "local-rights-export").listFiles()!!.isEmpty())
    }

    @Test
    fun refusedWritesStoreNothingAndSayWhy() {
        // Waits for the initial load, so later checks on error do not race the startup state.
        awaitState { true }
        // Nothing is collected before local consent.
        model.saveBaby("小米", birthday)
        // Without consent the save is refused with this message, and no profile is stored.
        assertEquals("请先确认本机记录的隐私与照护授权说明", awaitState { it.error != null }.error)
        assertNull(model.state.value.baby)
        // The error must be cleared, or the next awaitState for a non-null error would match this
        // one at once.
        model.clearError()
        val babyId = withBaby().baby!!.id
        // Two days before hourAgo, which is still after the two-month-old birthday.
        val feed = record(RecordKind.FEED, babyId, hourAgo.minus(2, ChronoUnit.DAYS))
        // A feed without an amount fails the volume check.
        model.save(feed.copy(milkMl = null), editing = false)
        assertEquals("请填写1至2000毫升的奶量并选择奶类", awaitState { it.error != null }.error)
        model.clearError()
        // Editing needs the stored record, and a record's kind stays what it was.
        model.save(feed, editing = true)
        assertEquals("这条记录已被删除，请返回后重试", awaitState { it.error != null }.error)
        model.clearError()
        model.save(feed, editing = false)
        awaitState { it.records.size == 1 }
        // The diaper reuses the stored feed's id, so editing it would change the record's kind.
        model.save(record(RecordKind.DIAPER, babyId).copy(id = feed.id), editing = true)
        assertEquals("编辑时不能更换记录类型", awaitState { it.error != null }.error)
        model.clearError()
        // A birthday after a stored record is refused too.
        model.saveBaby("小米", LocalDate.now())
        assertEquals("已有记录早于这个出生日期，请先核对日期或记录", awaitState { it.error != null }.error)
        assertEquals(listOf(feed.id to RecordKind.FEED), model.state.value.records.map { it.id to it.kind })
        // The refused save leaves both the records and the old birthday untouched.
        assertEquals(birthday, model.state.value.baby!!.birthDate)
    }
}
