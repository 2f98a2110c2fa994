/*
 * Writes the stored baby and all its records as one JSON document into a temp file in a staging
 * directory, then copies that file to an export destination and returns the record count. A mutex
 * shared by every instance lets only one export run at a time. Records are read inside a single
 * database transaction in pages of 200, so memory use stays bounded. Any failure that is neither a
 * cancellation nor a RightsException becomes an OUTPUT failure, and the finally block deletes the
 * temp file and aborts the destination unless the whole run finished.
 */
package com.briteto.babylog.privacy

import androidx.room.withTransaction
import com.briteto.babylog.cloud.rights.ExportDestination
import com.briteto.babylog.cloud.rights.RightsException
import com.briteto.babylog.cloud.rights.RightsFailure
import com.briteto.babylog.data.LocalDatabase
import com.briteto.babylog.data.RecordEntity
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Streams the local workspace page by page into a staging file, then copies it to the export destination. */
class LocalWorkspaceExporter(private val database: LocalDatabase) {
    /**
     * Returns how many records were written. When expectedBabyId is given and the stored baby's id
     * differs, it throws SCOPE_CHANGED before any JSON is written.
     */
    suspend fun export(
        stagingDirectory: File,
        destination: ExportDestination,
        expectedBabyId: String? = null,
    ): Int {
        // Both are declared outside the try because the finally block reads them to decide on
        // cleanup and abort.
        var staging: File? = null
        var succeeded = false
        return try {
            val result = operation.withLock {
                withContext(Dispatchers.IO) {
                    check(stagingDirectory.isDirectory || stagingDirectory.mkdirs())
                    // Leftover temp files from earlier runs are removed first, and an undeletable
                    // one stops the export with CLEANUP. Holding the lock keeps this from deleting
                    // another export's live file.
                    stagingDirectory.listFiles()
                        ?.filter { it.name.startsWith(PREFIX) && it.name.endsWith(".tmp") }
                        ?.forEach { if (!it.delete()) throw RightsException(RightsFailure.CLEANUP) }
                    val temp = File.createTempFile(PREFIX, ".tmp", stagingDirectory)
                    staging = temp
                    var count = 0
                    temp.bufferedWriter().use { writer ->
                        database.withTransaction {
                            if (
                                expectedBabyId != null &&
                                database.dao().baby()?.id != expectedBabyId
                            ) throw RightsException(RightsFailure.SCOPE_CHANGED)
                            val baby = database.dao().baby()
                            // The envelope is written by hand around the encoded pieces.
                            // exported_at goes through JsonPrimitive so it comes out as a quoted
                            // JSON string.
                            writer.append("{\"format\":\"babylog-local-workspace-v1\",\"exported_at\":")
                                .append(JsonPrimitive(Instant.now().toString()).toString())
                                .append(",\"scope\":\"local_workspace_only\",\"baby\":")
                                .append(
                                    baby?.let {
                                        buildJsonObject {
                                            put("id", it.id)
                                            put("name", it.name)
                                            put("birth_date", it.birthDate)
                                        }.toString()
                                    } ?: "null",
                                )
                                .append(",\"records\":[")
                            // Keyset paging: the first query passes null, and each later query
                            // continues after the last id seen. With 450 records the pages hold
                            // 200, 200 and 50, then a fourth, empty page yields a null id and ends
                            // the loop.
                            var afterId: String? = null
                            do {
                                currentCoroutineContext().ensureActive()
                                val page = database.dao().exportPage(afterId, PAGE_SIZE)
                                for (record in page) {
                                    // A comma is written only before the second and later records,
                                    // so the array stays valid JSON even with zero records.
                                    if (count > 0) writer.append(',')
                                    writer.append(rawExport(record).toString())
                                    // On overflow addExact throws ArithmeticException, which the
                                    // generic catch reports as OUTPUT.
                                    count = Math.addExact(count, 1)
                                }
                                afterId = page.lastOrNull()?.id
                            } while (afterId != null)
                            writer.append("],\"record_count\":").append(count.toString()).append('}')
                        }
                    }
                    currentCoroutineContext().ensureActive()
                    // The finished file is copied in 32 KiB chunks, with a cancellation check
                    // before each chunk.
                    destination.open().buffered().use { output ->
                        temp.inputStream().buffered().use { input ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                        }
                        output.flush()
                    }
                    currentCoroutineContext().ensureActive()
                    if (!temp.delete()) throw RightsException(RightsFailure.CLEANUP)
                    // succeeded is set only after the temp file is gone, so a failed delete still
                    // aborts the destination.
                    succeeded = true
                    count
                }
            }
            result
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: RightsException) {
            throw cause
        } catch (_: Exception) {
            throw RightsException(RightsFailure.OUTPUT)
        } finally {
            // NonCancellable lets the cleanup suspend and finish even when the export was
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // This counts as clean when no temp file was created or it is already gone.
                val cleaned = staging?.let { !it.exists() || it.delete() } ?: true
                if (!succeeded) destination.abort()
                // An exception thrown here replaces whatever exception the try block was
                // propagating.
                if (!cleaned) throw RightsException(RightsFailure.CLEANUP)
            }
        }
    }

    /**
     * Nullable fields are written as explicit JSON null, so every record object carries the same
     * keys.
     */
    private fun rawExport(record: RecordEntity): JsonObject = buildJsonObject {
        put("id", record.id)
        put("baby_id", record.babyId)
        put("kind", record.kind)
        put("start_millis", record.startMillis)
        put("end_millis", record.endMillis?.let(::JsonPrimitive) ?: JsonNull)
        put("milk_ml", record.milkMl?.let(::JsonPrimitive) ?: JsonNull)
        put("milk_kind", record.milkKind?.let(::JsonPrimitive) ?: JsonNull)
        put("diaper_kind", record.diaperKind?.let(::JsonPrimitive) ?: JsonNull)
        put("note", record.note)
        put("created_millis", record.createdMillis)
        put("updated_millis", record.updatedMillis)
    }

    companion object {
        private const val PREFIX = "babylog-local-export-"
        private const val PAGE_SIZE = 200
        /**
         * Because it lives in the companion object, this lock is shared by every exporter in the
         * process.
         */
        private val operation = Mutex()
    }
}
