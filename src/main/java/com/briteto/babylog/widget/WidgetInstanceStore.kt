/*
 * Keeps the configuration of each placed widget as a JSON array in one file per environment, under
 * the device's no-backup directory. Every change reads the whole list through all(), edits it in
 * memory and writes it back through saveLocked, all while holding ioLock. all() takes the same
 * lock again, which works because synchronized is reentrant. Reading drops malformed and duplicate
 * entries. Writing leaves out default values and deletes the file when the list is empty.
 */
package com.briteto.babylog.widget

import android.content.Context
import com.briteto.babylog.cloud.model.canonicalId
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Per-device (noBackup) widget configuration store. */
class WidgetInstanceStore(
    private val rootDir: File,
    private val environment: String,
) {
    /**
     * The no-backup directory keeps this file out of Android auto backup, so configs stay on this
     * device.
     */
    constructor(context: Context, environment: String) : this(
        File(context.applicationContext.noBackupFilesDir, "widgets-v1"),
        environment,
    )

    /**
     * Guards each read-modify-write so concurrent put, remove or mark calls cannot lose each
     * other's edits.
     */
    private val ioLock = Any()
    /**
     * The path is rebuilt on each access, and the environment picks the file, so stores for
     * different environments never share entries.
     */
    private val file: File get() =
        File(rootDir, "instances/${widgetHash(environment)}.json")

    fun all(): List<WidgetInstanceConfig> = synchronized(ioLock) {
        // A null read means nothing has been stored yet, so the result is an empty list.
        val text = AtomicWidgetFileIo.readText(file) ?: return@synchronized emptyList()
        // Any parse failure, such as a non-array top level or a non-object element, gives an empty
        // list instead of throwing.
        runCatching {
            // distinctBy keeps the first entry seen for each widget id.
            Json.parseToJsonElement(text).jsonArray.mapNotNull { parseConfig(it.jsonObject) }
                .distinctBy { it.appWidgetId }
        }.getOrDefault(emptyList())
    }

    /**
     * Parses the whole file on every lookup.
     */
    fun get(appWidgetId: Int): WidgetInstanceConfig? =
        all().firstOrNull { it.appWidgetId == appWidgetId }

    fun put(config: WidgetInstanceConfig) {
        synchronized(ioLock) {
            // Drops any old entry with the same id and appends the new one, so a replaced widget
            // moves to the end of the list.
            val kept = all().filterNot { it.appWidgetId == config.appWidgetId }
            saveLocked(kept + config)
        }
    }

    fun remove(appWidgetIds: IntArray) {
        // An empty input returns without locking or touching the file.
        if (appWidgetIds.isEmpty()) return
        synchronized(ioLock) {
            val removed = appWidgetIds.toSet()
            saveLocked(all().filterNot { it.appWidgetId in removed })
        }
    }

    /**
     * Prunes configs whose widget ids are not in the active set; an empty set removes every entry
     * and deletes the file.
     */
    fun retainOnly(activeWidgetIds: Set<Int>) {
        synchronized(ioLock) {
            val current = all()
            val next = current.filter { it.appWidgetId in activeWidgetIds }
            // Skips the write when nothing was filtered out.
            if (next != current) saveLocked(next)
        }
    }

    /** Updates the inaccessible flag of pinned instances for a baby; returns whether anything changed. */
    fun markPinnedBabyAccessibility(
        accountHash: String,
        babyId: String,
        inaccessible: Boolean,
    ): Boolean {
        // Stored pinned ids are canonicalized by parseConfig, so the lookup key must be
        // canonicalized the same way.
        val babyCanonical = babyId.canonicalId()
        synchronized(ioLock) {
            var changed = false
            val next = all().map { cfg ->
                if (cfg.targetMode != WidgetTargetMode.PINNED_BABY) return@map cfg
                if (cfg.pinnedBabyId != babyCanonical) return@map cfg
                // A config with no account hash matches any account.
                if (cfg.accountHash != null && cfg.accountHash != accountHash) return@map cfg
                // Only configs whose flag really differs are copied, so the result reports a real
                // change and an unchanged list is never rewritten.
                if (cfg.inaccessible == inaccessible) return@map cfg
                changed = true
                cfg.copy(inaccessible = inaccessible)
            }
            if (changed) saveLocked(next)
            // This return leaves the method from inside the inline synchronized block.
            return changed
        }
    }

    fun clearAll() {
        synchronized(ioLock) {
            AtomicWidgetFileIo.delete(file)
        }
    }

    private fun saveLocked(configs: List<WidgetInstanceConfig>) {
        // An empty list deletes the file instead of writing an empty array.
        if (configs.isEmpty()) {
            AtomicWidgetFileIo.delete(file)
            return
        }
        // At most the first 200 configs are written.
        val json = JsonArray(
            configs.take(200).map { cfg ->
                buildJsonObject {
                    put("widget_id", cfg.appWidgetId)
                    put("target_mode", cfg.targetMode.wire)
                    cfg.pinnedBabyId?.let { put("pinned_baby_id", it) }
                    cfg.accountHash?.let { put("account_hash", it) }
                    put("inaccessible", cfg.inaccessible)
                    if (cfg.cardType != QuickRecordCardType.AUTO) {
                        put("card_type", cfg.cardType.wire)
                    }
                    // Default rows are omitted; parseConfig falls back to DEFAULT_ROWS when
                    // board_rows is missing.
                    if (cfg.normalizedBoardRows != QuickRecordBoardRow.DEFAULT_ROWS) {
                        putJsonArray("board_rows") {
                            cfg.normalizedBoardRows.forEach { row ->
                                add(kotlinx.serialization.json.JsonPrimitive(row.wire))
                            }
                        }
                    }
                }
            },
        )
        AtomicWidgetFileIo.writeText(file, json.toString())
    }

    private fun parseConfig(obj: JsonObject): WidgetInstanceConfig? {
        // A missing, non-numeric or non-positive id discards the whole entry.
        val widgetId = (obj["widget_id"] as? JsonPrimitive)?.intOrNull ?: return null
        if (widgetId <= 0) return null
        val mode = WidgetTargetMode.fromWire((obj["target_mode"] as? JsonPrimitive)?.contentOrNull)
        // Only string values are accepted, and they are canonicalized so later comparisons match.
        val pinned = (obj["pinned_baby_id"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content?.canonicalId()
        // A pinned-mode entry with no usable baby id is discarded.
        if (mode == WidgetTargetMode.PINNED_BABY && pinned == null) return null
        val accountHash = (obj["account_hash"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        // A missing or non-boolean flag reads as false.
        val inaccessible = (obj["inaccessible"] as? JsonPrimitive)?.booleanOrNull ?: false
        val cardType = QuickRecordCardType.fromWire(
            (obj["card_type"] as? JsonPrimitive)?.contentOrNull,
        )
        // A missing array, or normalizeRows returning null, both fall back to DEFAULT_ROWS;
        // non-string elements reach fromWire as null.
        val boardRows = (obj["board_rows"] as? JsonArray)?.let { array ->
            QuickRecordBoardRow.normalizeRows(
                array.map {
                    QuickRecordBoardRow.fromWire((it as? JsonPrimitive)?.contentOrNull)
                },
            ) ?: QuickRecordBoardRow.DEFAULT_ROWS
        } ?: QuickRecordBoardRow.DEFAULT_ROWS
        return WidgetInstanceConfig(
            appWidgetId = widgetId,
            targetMode = mode,
            pinnedBabyId = if (mode == WidgetTargetMode.PINNED_BABY) pinned else null,
            accountHash = accountHash,
            inaccessible = inaccessible,
            cardType = cardType,
            boardRows = boardRows,
        )
    }
}
