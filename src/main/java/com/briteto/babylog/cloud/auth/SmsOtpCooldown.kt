/*
 * Tracks a cooldown per phone number for SMS code requests and works out how long a server reply
 * says to wait. start stores a deadline on a monotonic millisecond clock, and remaining reports
 * the whole seconds left. Both methods are synchronized on the instance and share the deadlines
 * map, dropping expired entries on each call.
 */
package com.briteto.babylog.cloud.auth

import com.briteto.babylog.cloud.network.HttpReply
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The default clock counts from System.nanoTime, so changes to the wall clock do not shift
 * deadlines.
 */
internal class SmsOtpCooldown(
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private val deadlines = mutableMapOf<String, Long>()

    @Synchronized
    fun remaining(phone: String): Int {
        val now = elapsedMillis()
        // A deadline equal to now counts as expired.
        deadlines.entries.removeAll { it.value <= now }
        val deadline = deadlines[phone] ?: return 0
        // Rounds up, so 1,500 ms left gives (1500 + 999) / 1000 = 2 seconds and any positive
        // remainder never reports 0.
        return ((deadline - now + 999) / 1_000).toInt()
    }

    @Synchronized
    fun start(phone: String, seconds: Int) {
        // Called only to drop expired entries; its result is ignored.
        remaining(phone)
        // Clamps to 1..86,400 seconds, so 0 becomes a one-second cooldown; any earlier deadline
        // for the number is replaced.
        deadlines[phone] = elapsedMillis() + seconds.coerceIn(1, 86_400).toLong() * 1_000
    }

    companion object {
        // Seconds to wait, taken from Retry-After (delay or HTTP date) or from the rate-limit error message.
        fun retryAfter(reply: HttpReply): Int? {
            fun header(name: String) = reply.headers.entries
                .firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.trim()
            // Values outside 1..86,400 give null, so the next source is tried.
            fun valid(value: Long?) = value?.takeIf { it in 1..86_400 }?.toInt()
            header("Retry-After")?.let { retryAfter ->
                valid(retryAfter.toLongOrNull())?.let { return it }
                // For the HTTP-date form, the wait is Retry-After minus the reply's Date header; a
                // missing or unparsable date becomes null.
                runCatching {
                    val retry = ZonedDateTime.parse(
                        retryAfter,
                        DateTimeFormatter.RFC_1123_DATE_TIME
                    )
                    val date = ZonedDateTime.parse(
                        header("Date"),
                        DateTimeFormatter.RFC_1123_DATE_TIME
                    )
                    valid(retry.toEpochSecond() - date.toEpochSecond())
                }.getOrNull()?.let { return it }
            }
            return runCatching {
                val error = Json.parseToJsonElement(reply.body).jsonObject
                // Any other error code, or a body that is not a JSON object, yields null.
                if (error["error_code"]?.jsonPrimitive?.content != "over_sms_send_rate_limit") {
                    return@runCatching null
                }
                val message = error["msg"]?.jsonPrimitive?.content ?: return@runCatching null
                valid(
                    Regex("^For security purposes, you can only request this after ([0-9]+) seconds\\.$")
                        .matchEntire(message)?.groupValues?.get(1)?.toLongOrNull()
                )
            }.getOrNull()
        }
    }
}
