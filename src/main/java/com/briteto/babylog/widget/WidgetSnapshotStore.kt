/*
 * Keeps per-baby widget snapshots as JSON files under rootDir. Directory and file names come from
 * widgetHash of the environment and of the canonicalId of the account and baby ids, so raw ids
 * never appear in paths. Each account also has two small pointer files: one holds the current
 * baby's hash, the other a pair of distinct baby hashes. Every public method runs under ioLock,
 * and the clear methods delete a snapshot together with any pointer naming it. The companion
 * encodes snapshots compactly and decodes them against key allow-lists; readers turn any decode
 * failure into null.
 */
package com.briteto.babylog.widget

import android.content.Context
import com.briteto.babylog.cloud.model.canonicalId
import com.briteto.babylog.cloud.model.parseCloudInstant
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Account-scoped widget snapshot cache, stored under hashed environment, account and baby ids.
 */
class WidgetSnapshotStore(
    private val rootDir: File,
) {
    /**
     * Resolves the directory from the application context. noBackupFilesDir is excluded from
     * Android's automatic backup, so cached snapshots stay on this device.
     */
    constructor(context: Context) : this(File(context.applicationContext.noBackupFilesDir, "widgets-v1"))

    /**
     * One monitor guards all file access in this instance; two instances over the same rootDir do
     * not share it. Methods here call each other while holding it (readCurrentBabySnapshot,
     * clearBaby, clearBabyByHash), which works because JVM monitors are reentrant.
     */
    private val ioLock = Any()

    /**
     * The layout is snapshots/<env hash>/<account hash>/<baby hash>.json. Writers and readers must
     * apply canonicalId and widgetHash identically, or lookups miss files that exist.
     */
    private fun snapshotsRoot(environment: String): File =
        File(rootDir, "snapshots/${widgetHash(environment)}")

    private fun accountDir(environment: String, userId: String): File =
        File(snapshotsRoot(environment), widgetHash(userId.canonicalId()))

    private fun babyFile(environment: String, userId: String, babyId: String): File =
        File(accountDir(environment, userId), "${widgetHash(babyId.canonicalId())}.json")

    /**
     * Pointer files sit in the separate current/ and current_together/ trees, outside the account
     * directory, so deleting the account directory alone leaves them behind.
     */
    private fun currentPointerFile(environment: String, userId: String): File =
        File(rootDir, "current/${widgetHash(environment)}/${widgetHash(userId.canonicalId())}.json")

    private fun verifiedTogetherPairFile(environment: String, userId: String): File =
        File(rootDir, "current_together/${widgetHash(environment)}/${widgetHash(userId.canonicalId())}.json")

    /**
     * Overwrites any snapshot already stored for this baby. The file name depends only on the
     * hashed ids passed in, not on snapshot.babyId.
     */
    fun writeBabySnapshot(
        environment: String,
        userId: String,
        babyId: String,
        snapshot: WidgetSnapshot,
    ) {
        synchronized(ioLock) {
            AtomicWidgetFileIo.writeText(
                destination = babyFile(environment, userId, babyId),
                content = encodeWidgetSnapshot(snapshot),
            )
        }
    }

    fun readBabySnapshot(
        environment: String,
        userId: String,
        babyId: String,
    ): WidgetSnapshot? = synchronized(ioLock) {
        // A missing file gives null, and so does any decode failure: bad JSON, an unknown key or a
        // missing required field. The unreadable file is left in place here, unlike in
        // reapplyPrivacy.
        AtomicWidgetFileIo.readText(babyFile(environment, userId, babyId))
            ?.let { runCatching { decodeWidgetSnapshot(it) }.getOrNull() }
    }

    /**
     * A null babyId removes the pointer. Otherwise only the baby's hash is stored, and no check is
     * made that a snapshot for it exists.
     */
    fun setCurrentBaby(environment: String, userId: String, babyId: String?) {
        synchronized(ioLock) {
            val pointer = currentPointerFile(environment, userId)
            if (babyId == null) {
                AtomicWidgetFileIo.delete(pointer)
            } else {
                AtomicWidgetFileIo.writeText(
                    pointer,
                    buildJsonObject { put("baby_hash", widgetHash(babyId.canonicalId())) }.toString(),
                )
            }
        }
    }

    fun readCurrentBabyHash(environment: String, userId: String): String? = synchronized(ioLock) {
        val raw = AtomicWidgetFileIo.readText(currentPointerFile(environment, userId)) ?: return@synchronized null
        runCatching {
            // The stored value must match HASH_REGEX before it is returned, because
            // readCurrentBabySnapshot uses it directly as a file name. Anything else, such as a
            // string containing '/', yields null.
            Json.parseToJsonElement(raw).jsonObject["baby_hash"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()?.takeIf { HASH_REGEX.matches(it) }
    }

    fun readCurrentBabySnapshot(
        environment: String,
        userId: String,
    ): WidgetSnapshot? = synchronized(ioLock) {
        val hash = readCurrentBabyHash(environment, userId) ?: return@synchronized null
        // Builds the same name babyFile would produce, from the already-hashed value instead of a
        // raw id.
        val file = File(accountDir(environment, userId), "$hash.json")
        AtomicWidgetFileIo.readText(file)?.let { runCatching { decodeWidgetSnapshot(it) }.getOrNull() }
    }

    fun setVerifiedTogetherPair(environment: String, userId: String, firstBabyId: String, secondBabyId: String) {
        synchronized(ioLock) {
            val firstHash = widgetHash(firstBabyId.canonicalId())
            val secondHash = widgetHash(secondBabyId.canonicalId())
            // Passing the same baby twice makes both hashes equal, so this throws
            // IllegalArgumentException and nothing is written. Otherwise the order given is the
            // order stored.
            require(firstHash != secondHash) { "duplicate_together_pair_member" }
            AtomicWidgetFileIo.writeText(
                verifiedTogetherPairFile(environment, userId),
                buildJsonObject {
                    put("first_baby_hash", firstHash)
                    put("second_baby_hash", secondHash)
                }.toString(),
            )
        }
    }

    fun clearVerifiedTogetherPair(environment: String, userId: String) {
        synchronized(ioLock) {
            AtomicWidgetFileIo.delete(verifiedTogetherPairFile(environment, userId))
        }
    }

    fun readVerifiedTogetherPairHashes(environment: String, userId: String): Pair<String, String>? =
        synchronized(ioLock) {
            val raw = AtomicWidgetFileIo.readText(verifiedTogetherPairFile(environment, userId))
                ?: return@synchronized null
            runCatching {
                val obj = Json.parseToJsonElement(raw).jsonObject
                val first = obj["first_baby_hash"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { HASH_REGEX.matches(it) }
                val second = obj["second_baby_hash"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { HASH_REGEX.matches(it) }
                // The pair is returned only if both entries pass HASH_REGEX and differ. For
                // example, if the second value is malformed, the result is null even when the
                // first is valid.
                if (first != null && second != null && first != second) first to second else null
            }.getOrNull()
        }

    /** Re-encodes every stored snapshot of the account with [settings] applied; unreadable ones are deleted. */
    fun reapplyPrivacy(environment: String, userId: String, settings: WidgetPrivacySettings) {
        // Only regular .json files directly inside the account directory are visited. A missing
        // directory, or a null listFiles result, means nothing is done.
        synchronized(ioLock) {
            val dir = accountDir(environment, userId)
            if (!dir.exists()) return
            dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }?.forEach { file ->
                val snapshot = AtomicWidgetFileIo.readText(file)
                    ?.let { runCatching { decodeWidgetSnapshot(it) }.getOrNull() }
                // Files that cannot be read or decoded are deleted rather than kept.
                if (snapshot == null) {
                    AtomicWidgetFileIo.delete(file)
                    return@forEach
                }
                // The file is rewritten under the same name, so the hash-based link to the baby
                // and any pointers naming it stay valid.
                AtomicWidgetFileIo.writeText(file, encodeWidgetSnapshot(snapshot.applyPrivacy(settings)))
            }
        }
    }

    fun clearBaby(environment: String, userId: String, babyId: String) {
        synchronized(ioLock) {
            // Hashes the raw id exactly as babyFile does, then delegates so the pointer cleanup
            // logic lives in one place.
            clearBabyByHash(environment, userId, widgetHash(babyId.canonicalId()))
        }
    }

    fun clearBabyByHash(environment: String, userId: String, babyHash: String) {
        synchronized(ioLock) {
            // Input that is not a 64-character lowercase hex hash is ignored silently, so the
            // string can never form any other file name.
            if (!HASH_REGEX.matches(babyHash)) return
            AtomicWidgetFileIo.delete(File(accountDir(environment, userId), "$babyHash.json"))
            val pointerFile = currentPointerFile(environment, userId)
            val pointer = AtomicWidgetFileIo.readText(pointerFile)
                ?.let { raw ->
                    runCatching {
                        // This read does not apply HASH_REGEX, but babyHash has already passed it.
                        // An exact equality match is therefore needed before the pointer is
                        // deleted.
                        Json.parseToJsonElement(raw).jsonObject["baby_hash"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull()
                }
            if (pointer == babyHash) AtomicWidgetFileIo.delete(pointerFile)
            val pairFile = verifiedTogetherPairFile(environment, userId)
            // The pair file is removed when either member is this baby; the other baby's snapshot
            // is left alone.
            val pair = readVerifiedTogetherPairHashes(environment, userId)
            if (pair != null && (pair.first == babyHash || pair.second == babyHash)) {
                AtomicWidgetFileIo.delete(pairFile)
            }
        }
    }

    fun clearAccount(environment: String, userId: String) {
        synchronized(ioLock) {
            // Removes every snapshot of this account, then both of its pointers. Other accounts in
            // the same environment are untouched.
            accountDir(environment, userId).takeIf { it.exists() }?.deleteRecursively()
            AtomicWidgetFileIo.delete(currentPointerFile(environment, userId))
            AtomicWidgetFileIo.delete(verifiedTogetherPairFile(environment, userId))
        }
    }

    fun clearAll(environment: String) {
        synchronized(ioLock) {
            // Wipes every account for one environment across all three trees; other environments'
            // hashed subtrees remain.
            snapshotsRoot(environment).takeIf { it.exists() }?.deleteRecursively()
            File(rootDir, "current/${widgetHash(environment)}").takeIf { it.exists() }?.deleteRecursively()
            File(rootDir, "current_together/${widgetHash(environment)}")
                .takeIf { it.exists() }
                ?.deleteRecursively()
        }
    }

    internal companion object {
        /**
         * matches requires the whole string to fit: exactly 64 characters, each 0-9 or a-f.
         */
        private val HASH_REGEX = Regex("[a-f0-9]{64}")
        /**
         * Decoding rejects any root key outside this set. A field added to encodeWidgetSnapshot
         * must be added here too; otherwise every new file fails to read, and reapplyPrivacy
         * deletes it.
         */
        private val ALLOWED_ROOT_KEYS = setOf(
            "display_name", "age_text", "load_state", "bounded_14d", "last_milk",
            "sleep", "last_diaper", "last_solid_at", "last_water_at", "can_record",
            "tracking_feeding", "tracking_sleep", "tracking_diaper", "quick_record", "generated_at",
            "baby_id",
        )
        private val ALLOWED_QUICK_RECORD_KEYS = setOf(
            "last_formula_at", "last_formula_ml", "last_breast_bottle_at", "last_breast_bottle_ml",
            "last_nursing_at", "last_nursing_min", "last_water_ml", "latest_milk_method",
            "milk_72h", "today_nursing_min", "today_bottle_ml", "today_sleep_min",
            "today_solid_count", "today_incomplete", "diaper_poop_only", "has_solid_record",
            "age_months", "writable",
        )
        private val ALLOWED_MILK_STAT_KEYS = setOf("count", "latest_at")

        /**
         * Keys with null values, zero counters and false flags are omitted, and
         * decodeWidgetSnapshot restores their defaults. Instants are written with toString and
         * read back through parseCloudInstant.
         */
        internal fun encodeWidgetSnapshot(snapshot: WidgetSnapshot): String = buildJsonObject {
            put("display_name", snapshot.displayName)
            snapshot.ageText?.let { put("age_text", it) }
            put("load_state", snapshot.loadState.wire)
            // Only true is written; an absent key decodes to false.
            if (snapshot.bounded14d) put("bounded_14d", true)
            snapshot.lastMilk?.let {
                putJsonObject("last_milk") {
                    put("at", it.at.toString())
                    it.feedType?.let { type -> put("type", type.wire) }
                    it.amountMl?.let { amount -> put("amount_ml", amount) }
                    it.durationMinutes?.let { duration -> put("duration_min", duration) }
                }
            }
            // Always written, possibly as an empty object; decode also tolerates it being absent.
            putJsonObject("sleep") {
                snapshot.sleep.ongoingStartAt?.let { put("ongoing_start_at", it.toString()) }
                snapshot.sleep.lastWakeAt?.let { put("last_wake_at", it.toString()) }
            }
            snapshot.lastDiaper?.let {
                putJsonObject("last_diaper") {
                    put("at", it.at.toString())
                    it.diaperType?.let { type -> put("type", type.wire) }
                }
            }
            snapshot.lastSolidAt?.let { put("last_solid_at", it.toString()) }
            snapshot.lastWaterAt?.let { put("last_water_at", it.toString()) }
            // These four flags are always written, so the decode defaults (true for tracking
            // flags) only apply to files that lack the keys.
            put("can_record", snapshot.canRecord)
            put("tracking_feeding", snapshot.trackingFeeding)
            put("tracking_sleep", snapshot.trackingSleep)
            put("tracking_diaper", snapshot.trackingDiaper)
            snapshot.quickRecord?.let { quick ->
                putJsonObject("quick_record") {
                    quick.lastFormulaAt?.let { put("last_formula_at", it.toString()) }
                    quick.lastFormulaAmountMl?.let { put("last_formula_ml", it) }
                    quick.lastBreastBottleAt?.let { put("last_breast_bottle_at", it.toString()) }
                    quick.lastBreastBottleAmountMl?.let { put("last_breast_bottle_ml", it) }
                    quick.lastNursingAt?.let { put("last_nursing_at", it.toString()) }
                    quick.lastNursingMinutes?.let { put("last_nursing_min", it) }
                    quick.lastWaterAmountMl?.let { put("last_water_ml", it) }
                    quick.latestMilkMethod?.let { put("latest_milk_method", it.wire) }
                    // An empty map is omitted, and decode turns a missing milk_72h into an empty
                    // map.
                    if (!quick.milk72h.isEmpty()) {
                        putJsonObject("milk_72h") {
                            quick.milk72h.forEach { (method, stat) ->
                                putJsonObject(method.wire) {
                                    put("count", stat.count)
                                    // Decoding requires count to be positive and latest_at to be
                                    // present, or the whole snapshot fails to decode.
                                    put("latest_at", stat.latestAt.toString())
                                }
                            }
                        }
                    }
                    // Zero or negative totals are not written. For example, todayBottleMl = -5 is
                    // omitted and decodes back as 0.
                    if (quick.todayNursingMinutes > 0) put("today_nursing_min", quick.todayNursingMinutes)
                    if (quick.todayBottleMl > 0) put("today_bottle_ml", quick.todayBottleMl)
                    if (quick.todaySleepMinutes > 0) put("today_sleep_min", quick.todaySleepMinutes)
                    if (quick.todaySolidCount > 0) put("today_solid_count", quick.todaySolidCount)
                    if (quick.todayIncomplete) put("today_incomplete", true)
                    if (quick.diaperPoopOnly) put("diaper_poop_only", true)
                    if (quick.hasSolidRecord) put("has_solid_record", true)
                    quick.ageMonths?.let { put("age_months", it) }
                    // Always written, so files from this encoder never rely on the decode default
                    // of false.
                    put("writable", quick.writable)
                }
            }
            put("generated_at", snapshot.generatedAt.toString())
            // Written as given; a missing or non-string baby_id decodes to an empty string via
            // orEmpty.
            put("baby_id", snapshot.babyId)
        }.toString()

        /**
         * Throws on any unknown key, a missing display_name or generated_at, or an invalid nested
         * object. Every caller in this class wraps the call in runCatching.
         */
        internal fun decodeWidgetSnapshot(raw: String): WidgetSnapshot {
            val obj = Json.parseToJsonElement(raw).jsonObject
            require(obj.keys.all { it in ALLOWED_ROOT_KEYS }) { "unexpected_snapshot_field" }
            // A non-object last_milk counts as absent because of as?. An object without a string
            // "at" throws. Amounts and durations of 0 or less become null.
            val lastMilk = (obj["last_milk"] as? JsonObject)?.let { milk ->
                WidgetMilkSummary(
                    at = parseCloudInstant(requireNotNull(milk.optString("at"))),
                    feedType = WidgetMilkType.fromWire(milk.optString("type")),
                    amountMl = milk.optInt("amount_ml")?.takeIf { it > 0 },
                    durationMinutes = milk.optInt("duration_min")?.takeIf { it > 0 },
                )
            }
            // A missing or non-object sleep entry yields a summary with both instants null.
            val sleepObj = obj["sleep"] as? JsonObject
            val sleep = WidgetSleepSummary(
                ongoingStartAt = sleepObj?.optString("ongoing_start_at")?.let(::parseCloudInstant),
                lastWakeAt = sleepObj?.optString("last_wake_at")?.let(::parseCloudInstant),
            )
            val lastDiaper = (obj["last_diaper"] as? JsonObject)?.let { diaper ->
                WidgetDiaperSummary(
                    at = parseCloudInstant(requireNotNull(diaper.optString("at"))),
                    diaperType = WidgetDiaperType.fromWire(diaper.optString("type")),
                )
            }
            val quickRecord = (obj["quick_record"] as? JsonObject)?.let { quick ->
                require(quick.keys.all { it in ALLOWED_QUICK_RECORD_KEYS }) {
                    "unexpected_quick_record_field"
                }
                // Each key must name a known method, and each value must be an object (jsonObject
                // throws otherwise) holding only count and latest_at. Any violation throws and
                // fails the whole snapshot.
                val milk72h = buildMap {
                    (quick["milk_72h"] as? JsonObject)?.forEach { (wire, value) ->
                        val method = QuickRecordMilkMethod.fromWire(wire)
                            ?: throw IllegalArgumentException("invalid_milk_72h_method")
                        val stat = value.jsonObject
                        require(stat.keys.all { it in ALLOWED_MILK_STAT_KEYS }) {
                            "unexpected_milk_stat_field"
                        }
                        put(
                            method,
                            MilkMethodWindowStat(
                                count = requireNotNull(stat.optInt("count")).also { require(it > 0) },
                                latestAt = parseCloudInstant(requireNotNull(stat.optString("latest_at"))),
                            ),
                        )
                    }
                }
                // Optional amounts and minutes keep only positive values. Today totals are clamped
                // to at least 0. ageMonths is kept only within 0..240, so 241 becomes null.
                WidgetQuickRecordSummary(
                    lastFormulaAt = quick.optString("last_formula_at")?.let(::parseCloudInstant),
                    lastFormulaAmountMl = quick.optInt("last_formula_ml")?.takeIf { it > 0 },
                    lastBreastBottleAt = quick.optString("last_breast_bottle_at")
                        ?.let(::parseCloudInstant),
                    lastBreastBottleAmountMl = quick.optInt("last_breast_bottle_ml")
                        ?.takeIf { it > 0 },
                    lastNursingAt = quick.optString("last_nursing_at")?.let(::parseCloudInstant),
                    lastNursingMinutes = quick.optInt("last_nursing_min")?.takeIf { it > 0 },
                    lastWaterAmountMl = quick.optInt("last_water_ml")?.takeIf { it > 0 },
                    latestMilkMethod = quick.optString("latest_milk_method")
                        ?.let { QuickRecordMilkMethod.fromWire(it) },
                    milk72h = milk72h,
                    todayNursingMinutes = quick.optInt("today_nursing_min")?.coerceAtLeast(0) ?: 0,
                    todayBottleMl = quick.optInt("today_bottle_ml")?.coerceAtLeast(0) ?: 0,
                    todaySleepMinutes = quick.optInt("today_sleep_min")?.coerceAtLeast(0) ?: 0,
                    todaySolidCount = quick.optInt("today_solid_count")?.coerceAtLeast(0) ?: 0,
                    todayIncomplete = quick.optBool("today_incomplete", default = false),
                    diaperPoopOnly = quick.optBool("diaper_poop_only", default = false),
                    hasSolidRecord = quick.optBool("has_solid_record", default = false),
                    ageMonths = quick.optInt("age_months")?.takeIf { it in 0..240 },
                    writable = quick.optBool("writable", default = false),
                )
            }
            // An absent can_record defaults to false, while absent tracking flags default to true.
            return WidgetSnapshot(
                displayName = requireNotNull(obj.optString("display_name")),
                ageText = obj.optString("age_text"),
                loadState = WidgetSnapshotLoadState.fromWire(obj.optString("load_state")),
                bounded14d = obj.optBool("bounded_14d", default = false),
                lastMilk = lastMilk,
                sleep = sleep,
                lastDiaper = lastDiaper,
                lastSolidAt = obj.optString("last_solid_at")?.let(::parseCloudInstant),
                lastWaterAt = obj.optString("last_water_at")?.let(::parseCloudInstant),
                canRecord = obj.optBool("can_record", default = false),
                trackingFeeding = obj.optBool("tracking_feeding", default = true),
                trackingSleep = obj.optBool("tracking_sleep", default = true),
                trackingDiaper = obj.optBool("tracking_diaper", default = true),
                quickRecord = quickRecord,
                generatedAt = parseCloudInstant(requireNotNull(obj.optString("generated_at"))),
                babyId = obj.optString("baby_id").orEmpty(),
            )
        }

        /**
         * Only JSON string primitives count. An unquoted 5 or a JSON null gives null, not its
         * text.
         */
        private fun JsonObject.optString(key: String): String? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            return if (primitive.isString) primitive.content else null
        }

        /**
         * A quoted number such as "5" is rejected. intOrNull also gives null for non-integers or
         * values outside Int range, such as 3.5 or 10000000000.
         */
        private fun JsonObject.optInt(key: String): Int? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            return if (!primitive.isString) primitive.intOrNull else null
        }

        private fun JsonObject.optBool(key: String, default: Boolean): Boolean {
            // A missing key, or a value that is not a boolean, falls back to the given default
            // instead of throwing.
            val primitive = this[key] as? JsonPrimitive ?: return default
            return primitive.booleanOrNull ?: default
        }
    }
}
