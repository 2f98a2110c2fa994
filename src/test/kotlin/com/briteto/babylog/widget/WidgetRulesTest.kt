package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudEvent
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the widget jobs rest on: privacy levels, the quick-record policy and the board rows. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val now = Instant.parse("2026-03-08T10:00:00Z")
    private val snapshot = WidgetSnapshot(
        displayName = " 小米 ",
        ageText = "2个月",
        lastMilk = WidgetMilkSummary(now.minusSeconds(600), WidgetMilkType.NURSING, amountMl = null, durationMinutes = 15),
        sleep = WidgetSleepSummary(lastWakeAt = now.minusSeconds(3600)),
        lastDiaper = WidgetDiaperSummary(now.minusSeconds(300), WidgetDiaperType.POOP),
        lastWaterAt = now.minusSeconds(60),
        canRecord = true,
        quickRecord = WidgetQuickRecordSummary(lastFormulaAmountMl = 90, todayBottleMl = 300, diaperPoopOnly = true, writable = true),
        generatedAt = now,
    )

    @Test
    fun privacyLevels() {
        val detailed = snapshot.applyPrivacy(WidgetPrivacySettings())
        assertEquals("小米", detailed.displayName)
        assertEquals(snapshot.quickRecord, detailed.quickRecord)

        val protected = snapshot.applyPrivacy(WidgetPrivacySettings(WidgetPrivacyMode.PROTECTED))
        // Times stay; amounts, durations, the diaper type, the age and the quick-record details go.
        assertEquals(WidgetMilkSummary(snapshot.lastMilk!!.at, WidgetMilkType.NURSING), protected.lastMilk)
        assertEquals(WidgetDiaperSummary(snapshot.lastDiaper!!.at), protected.lastDiaper)
        assertNull(protected.ageText)
        assertEquals(WidgetQuickRecordSummary(diaperPoopOnly = true, writable = true), protected.quickRecord)
        assertTrue(protected.canRecord)

        val hidden = snapshot.applyPrivacy(WidgetPrivacySettings(WidgetPrivacyMode.HIDDEN, hideBabyName = true))
        assertEquals(WidgetSnapshot.REDACTED_BABY_NAME, hidden.displayName)
        assertEquals(listOf(null, null, null, null), listOf(hidden.lastMilk, hidden.lastDiaper, hidden.lastWaterAt, hidden.sleep.lastWakeAt))
        assertFalse(hidden.canRecord)
        // Recording stays possible through the quick-record summary.
        assertTrue(hidden.quickRecord!!.writable)

        // Together widgets name hidden or blank babies by their order.
        assertEquals("老二", snapshot.applyTogetherPrivacy(WidgetPrivacySettings(hideBabyName = true), 1).displayName)
        assertEquals("老大", snapshot.copy(displayName = " ").applyTogetherPrivacy(WidgetPrivacySettings(), 0).displayName)

        // Hiding the name alone is not stricter than a stricter content level.
        val nameOnly = WidgetPrivacySettings(hideBabyName = true)
        assertFalse(nameOnly.isStricterOrEqual(WidgetPrivacySettings(WidgetPrivacyMode.PROTECTED)))
        assertTrue(WidgetPrivacySettings(WidgetPrivacyMode.HIDDEN, true).isStricterOrEqual(nameOnly))
    }

    private fun feeding(data: JsonObject, at: Instant = now.minusSeconds(1800)) = CloudEvent(buildJsonObject {
        put("id", UUID.randomUUID().toString())
        put("baby_id", BABY)
        put("type", "feeding")
        put("timestamp", at.toString())
        put("updated_at", at.toString())
        put("version", 1)
        put("feeding_data", data)
    })

    @Test
    fun quickRecordPolicy() {
        // A breast feed with minutes is nursing; with an amount it is bottled breast milk; formula needs an amount.
        assertEquals(QuickRecordMilkMethod.NURSING, QuickRecordPolicy.classifyMilkEvent(feeding(buildJsonObject { put("feed_type", "breast"); put("duration_min", 12) }), BABY, now)?.method)
        assertEquals(QuickRecordMilkMethod.BREAST_BOTTLE, QuickRecordPolicy.classifyMilkEvent(feeding(buildJsonObject { put("feed_type", "breast"); put("amount_ml", 80) }), BABY, now)?.method)
        assertNull(QuickRecordPolicy.classifyMilkEvent(feeding(buildJsonObject { put("feed_type", "formula") }), BABY, now))
        assertNull(QuickRecordPolicy.classifyMilkEvent(feeding(buildJsonObject { put("feed_type", "formula"); put("amount_ml", 80) }, now.plusSeconds(60)), BABY, now))

        // The most used method of the last 72 hours comes first, the newer one on a tie.
        val summary = QuickRecordPolicy.analyzeMilkEvents(
            listOf(
                feeding(buildJsonObject { put("feed_type", "formula"); put("amount_ml", 90) }, now.minusSeconds(7200)),
                feeding(buildJsonObject { put("feed_type", "breast"); put("duration_min", 10) }, now.minusSeconds(3600)),
                feeding(buildJsonObject { put("feed_type", "formula"); put("amount_ml", 90) }, now.minusSeconds(4 * 86400)),
            ),
            BABY,
            now,
        )
        assertEquals(QuickRecordMilkMethod.NURSING, summary.primary)
        assertEquals(QuickRecordMilkMethod.FORMULA, summary.secondary)

        // Board: a fixed kind takes its row once; AUTO rows take milk, the second milk, diaper, sleep in turn.
        val rows = listOf(QuickRecordBoardRow.SLEEP, QuickRecordBoardRow.AUTO, QuickRecordBoardRow.SLEEP, QuickRecordBoardRow.AUTO, QuickRecordBoardRow.AUTO)
        val slots = QuickRecordPolicy.resolveBoardSlots(rows, milkMethod = summary.primary, secondaryMilkMethod = summary.secondary)
        assertEquals(
            listOf(QuickRecordResolvedKind.SLEEP, QuickRecordResolvedKind.NURSING, QuickRecordResolvedKind.FORMULA, QuickRecordResolvedKind.DIAPER),
            slots.map { it.kind },
        )
        // Outside the detailed level the board offers formula alone, with no second milk.
        assertEquals(
            listOf(QuickRecordResolvedKind.SLEEP, QuickRecordResolvedKind.FORMULA, QuickRecordResolvedKind.DIAPER),
            QuickRecordPolicy.resolveBoardSlots(rows, milkMethod = summary.primary, secondaryMilkMethod = summary.secondary, privacyMode = WidgetPrivacyMode.PROTECTED).map { it.kind },
        )

        // Buttons: none without the right to record; a poop-only baby gets the poop button alone.
        assertEquals(emptyList<QuickRecordButtonSpec>(), QuickRecordPolicy.resolveButtons(QuickRecordResolvedKind.DIAPER, QuickRecordSizeClass.MEDIUM_4X2, false, true, true, true))
        assertEquals(
            listOf(WidgetTapAction.RECORD_DIAPER_POOP),
            QuickRecordPolicy.resolveButtons(QuickRecordResolvedKind.DIAPER, QuickRecordSizeClass.MEDIUM_4X2, true, true, true, true, diaperPoopOnly = true).map { it.action },
        )
        assertEquals(
            listOf(WidgetTapAction.RECORD_WAKE),
            QuickRecordPolicy.resolveButtons(QuickRecordResolvedKind.SLEEP, QuickRecordSizeClass.SMALL_2X2, true, true, true, true, ongoingSleep = true).map { it.action },
        )
    }

    @Test
    fun boardRowsAreNormalisedAndStored() {
        val custom = listOf(QuickRecordBoardRow.WATER, QuickRecordBoardRow.AUTO, QuickRecordBoardRow.EMPTY, QuickRecordBoardRow.SOLID, QuickRecordBoardRow.AUTO)
        assertEquals(custom, QuickRecordBoardRow.normalizeRows(custom))
        assertEquals(QuickRecordBoardRow.DEFAULT_ROWS, QuickRecordBoardRow.normalizeRows(custom.take(4)))
        assertEquals(QuickRecordBoardRow.DEFAULT_ROWS, QuickRecordBoardRow.normalizeRows(listOf("water", "auto", "lunch", "solid", "auto").map(QuickRecordBoardRow::fromWire)))

        val root = File(RuntimeEnvironment.getApplication().cacheDir, "widgets-rules")
        val store = WidgetInstanceStore(root, "env")
        store.put(WidgetInstanceConfig(1, cardType = QuickRecordCardType.WATER, boardRows = custom))
        store.put(WidgetInstanceConfig(2))
        val file = root.walk().single { it.isFile }
        // The default rows are left out of the file; the custom ones come back as they were.
        assertFalse(file.readText().substringAfter("\"widget_id\":2").contains("board_rows"))
        assertEquals(custom, WidgetInstanceStore(root, "env").get(1)!!.normalizedBoardRows)
        // A stored row list that is not five known rows reads as the default.
        file.writeText("""[{"widget_id":1,"target_mode":"follow_current","board_rows":["water","sleep"]}]""")
        assertEquals(QuickRecordBoardRow.DEFAULT_ROWS, store.get(1)!!.normalizedBoardRows)
    }

    private companion object {
        val BABY: String = UUID.randomUUID().toString()
    }
}
