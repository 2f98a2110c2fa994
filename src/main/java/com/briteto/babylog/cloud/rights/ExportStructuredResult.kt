/*
 * Streams one baby's cloud profile and events into a JSON document in a staging file, then copies
 * that file to an export destination and records the export through an RPC. Pages are fetched by
 * an afterId cursor; the first page fixes the fingerprint and event count, and any later page or
 * final total that disagrees aborts with CHANGED_DURING_EXPORT. Export access is rechecked around
 * every page, and the fingerprint is revalidated before the copy, after it and after the RPC.
 * Coroutine cancellation is checked in every loop and between the final steps.
 */
package com.briteto.babylog.cloud.rights

import com.briteto.babylog.cloud.data.CloudIdentity
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.text
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RightsRepository.exportStructuredResult(
    babyId: String,
    actor: CloudIdentity,
    stagingDirectory: java.io.File,
    staging: Ref.ObjectRef<java.io.File?>,
    destination: ExportDestination,
): StructuredExportReceipt {
    val canonicalBabyId = canonicalId(babyId)
    assertExportAccess(actor, canonicalBabyId)
    // Fails with IllegalArgumentException when the directory neither exists nor can be created.
    require(stagingDirectory.isDirectory || stagingDirectory.mkdirs())
    // Remove staging files left behind by earlier exports.
    stagingDirectory.listFiles()?.filter { it.name.startsWith("babylog-rights-") && it.name.endsWith(".tmp") }?.forEach {
        if (!it.delete()) throw RightsException(RightsFailure.CLEANUP)
    }
    val tempFile = java.io.File.createTempFile("babylog-rights-", ".tmp", stagingDirectory)
    // Published before anything is written, so the reference already points at the partial file if
    // a later step throws.
    staging.element = tempFile
    var afterId: String? = null
    var fingerprint: String? = null
    var expectedCount: Int? = null
    var eventCount = 0
    // 268_435_456 bytes is 256 MiB.
    tempFile.outputStream().let { LimitedOutput(it, 268_435_456L) }
        .bufferedWriter(Charsets.UTF_8).use { out ->
            while (true) {
                currentCoroutineContext().ensureActive()
                assertExportAccess(actor, canonicalBabyId)
                val page = page(actor, canonicalBabyId, afterId, fingerprint)
                // The header is written once, from the first page.
                if (fingerprint == null) {
                    fingerprint = page.fingerprint
                    expectedCount = page.eventCount
                    out.append("{\"format\":\"babylog-android-structured-v1\",\"exported_at\":")
                    out.append(JsonPrimitive(clock.instant().toString()).toString())
                    out.append(",\"scope\":")
                    out.append(
                        JsonPrimitive(
                            "当前宝宝档案与全部未删除记录，包含本版本不支持编辑的记录类型及原始字段。仅包含已同步到云端的数据；导出期间云端资料或记录发生变化时会停止，请重试。",
                        ).toString(),
                    )
                    out.append(",\"exclusions\":")
                    out.append(
                        JsonPrimitive(
                            "不含照片或头像文件、AI 报告、已删除记录、修改历史、日常补剂计划、待接种计划、未记录日期、家庭成员与活动记录；不包含其他宝宝或整个账号。旧照片及报告可在原 iOS 入口处理，或联系客服申请。",
                        ).toString(),
                    )
                    out.append(",\"baby\":")
                    out.append(page.baby.toString())
                    out.append(",\"events\":[")
                }
                // The lazy message block throws RightsException itself, so a mismatch never
                // surfaces as IllegalArgumentException; on the first page this passes because both
                // values were just copied from it.
                require(
                    page.fingerprint == fingerprint && expectedCount != null &&
                        page.eventCount == expectedCount,
                ) { throw RightsException(RightsFailure.CHANGED_DURING_EXPORT) }

                // Events must belong to this baby, be live and arrive in strictly ascending id order.
                for (event in page.events) {
                    val eventId = canonicalId(requireNotNull(event.text("id")))
                    val eventBabyId = event.text("baby_id")
                    // Ids are compared as strings, so a repeated id or one that sorts before the
                    // previous one is rejected; "b" after "a" passes, "a" after "a" fails.
                    require(
                        eventBabyId?.equals(canonicalBabyId, ignoreCase = true) == true &&
                            event.text("deleted_at") == null && (afterId == null || eventId > afterId),
                    ) { throw RightsException(RightsFailure.INVALID_RESPONSE) }
                    // Post-increment: the comma goes before every event except the first, and
                    // eventCount is already 1 after the first event.
                    if (eventCount++ > 0) out.append(',')
                    // Checked after the increment but before writing, so the 50,001st event throws
                    // without being appended.
                    if (eventCount > 50_000) throw RightsException(RightsFailure.CAPACITY)
                    out.append(event.toString())
                    afterId = eventId
                }
                assertExportAccess(actor, canonicalBabyId)
                if (!page.hasMore) break
                // A page that claims more results must be non-empty and must point its cursor at
                // the last id written; otherwise the next request could repeat or skip events.
                require(page.events.isNotEmpty() && page.nextAfterId == afterId) {
                    throw RightsException(RightsFailure.INVALID_RESPONSE)
                }
            }
            require(expectedCount != null && eventCount == expectedCount) {
                throw RightsException(RightsFailure.CHANGED_DURING_EXPORT)
            }
            out.append("]}")
        }
    val stableFingerprint = requireNotNull(fingerprint)
    val stableEventCount = requireNotNull(expectedCount)
    // Runs after the writer is closed, so a cloud change after the last page is caught before any
    // bytes reach the destination.
    validateFingerprint(actor, canonicalBabyId, stableFingerprint, stableEventCount)

    val stagedFile = requireNotNull(staging.element)
    destination.open().buffered().use { output ->
        stagedFile.inputStream().buffered().use { input ->
            val buffer = ByteArray(32768)
            while (true) {
                currentCoroutineContext().ensureActive()
                // Rechecked for each 32 KiB chunk, so the copy stops partway if the actor is no
                // longer valid.
                checkActor(actor)
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        }
        output.flush()
    }
    validateFingerprint(actor, canonicalBabyId, stableFingerprint, stableEventCount)
    currentCoroutineContext().ensureActive()
    call(actor, rpc("record_data_exported", buildJsonObject {
        put("p_baby_id", canonicalBabyId); put("p_event_count", eventCount)
    }))
    // Validated again after the RPC, so a change that lands while the export is being recorded
    // still fails the call.
    validateFingerprint(actor, canonicalBabyId, stableFingerprint, stableEventCount)
    currentCoroutineContext().ensureActive()
    // The byte size comes from the staged file, which stays in the staging directory after the
    // copy.
    return StructuredExportReceipt(eventCount, stagedFile.length())
}
