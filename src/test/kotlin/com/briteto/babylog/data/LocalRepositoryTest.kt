/*
 * Checks the local repository's refusals in the order a first save meets them: missing privacy
 * consent, an invalid feed amount, and a second non-editing save of the same record id. refusal
 * runs a suspending block and returns the message of whatever it throws, or null when it
 * completes, so each refusal is compared by its exact text.
 */
package com.briteto.babylog.data

import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.domain.MilkKind
import com.briteto.babylog.domain.Record
import com.briteto.babylog.domain.RecordKind
import com.briteto.babylog.privacy.PrivacyScope
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as BabyLogApplication

    private fun refusal(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun localFeedIsSavedAfterConsentABabyAndTheRecordRules() = runBlocking {
        val repository = app.repository
        val birthday = LocalDate.now().minusDays(30)
        // Before consent, even saving the baby is refused.
        assertEquals("请先确认本机记录的隐私与照护授权说明", refusal { repository.saveBaby("小米", birthday) })
        app.privacyConsent.accept(PrivacyScope.LOCAL_RECORDS, guardianConfirmed = true)
        repository.saveBaby("小米", birthday)
        val baby = repository.baby.first()!!
        // A minute in the past, so the record does not start after now.
        val now = Instant.now().minusSeconds(60)
        val feed = Record("feed-1", baby.id, RecordKind.FEED, now, milkMl = 0, milkKind = MilkKind.FORMULA, createdAt = now, updatedAt = now)
        // 0 ml is refused; the message names the accepted range of 1 to 2000.
        assertEquals("请填写1至2000毫升的奶量并选择奶类", refusal { repository.save(feed, editing = false) })
        repository.save(feed.copy(milkMl = 120), editing = false)
        assertEquals(listOf(120), repository.records.first().map { it.milkMl })
        // A second save of the same new record is refused; the app edits it instead.
        assertEquals("这条记录已经保存，请返回查看", refusal { repository.save(feed.copy(milkMl = 90), editing = false) })
        // With editing true the same id replaces the record, leaving one entry of 90.
        repository.save(feed.copy(milkMl = 90), editing = true)
        assertEquals(listOf(90), repository.records.first().map { it.milkMl })
    }
}
