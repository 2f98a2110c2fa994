/*
 * Parses typed dates and times and validates baby profiles and care records against device-local
 * rules. Two strict formatters turn text into dates and instants. parseEditedTime keeps a stored
 * instant when its displayed text is unchanged. babyError and error run their checks in a fixed
 * order and return the message of the first check that fails, or null when every check passes.
 */
package com.briteto.babylog.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * 设备本地录入纯规则。
 *
 * 这里不依赖 Android，也不接触任何账号、网络、导出或诊断入口。
 */
object RecordRules {
    /**
     * STRICT resolution rejects impossible dates such as 2023-02-30 instead of adjusting them, and
     * uuuu avoids the era that STRICT would require with yyyy.
     */
    val dateFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd")
            .withResolverStyle(ResolverStyle.STRICT)

    val dateTimeFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")
            .withResolverStyle(ResolverStyle.STRICT)

    /**
     * Surrounding whitespace is ignored, and any parse failure becomes null.
     */
    fun parseDate(text: String): LocalDate? =
        runCatching { LocalDate.parse(text.trim(), dateFormat) }.getOrNull()

    fun parseTime(text: String, zone: ZoneId): Instant? =
        runCatching {
            val parsed = LocalDateTime.parse(text.trim(), dateTimeFormat)
            // In a daylight-saving gap the list is empty, so null is returned; in an overlap the
            // first offset gives the earlier of the two instants.
            val offset = zone.rules.getValidOffsets(parsed).firstOrNull()
                ?: return null
            parsed.toInstant(offset)
        }.getOrNull()

    fun parseEditedTime(
        text: String,
        original: Instant?,
        zone: ZoneId,
    ): Instant? {
        // The display format drops seconds, so unchanged text returns the original instant with
        // its seconds intact; for example, 08:15:42 shows as 08:15, and re-parsing it would give
        // 08:15:00.
        if (original != null && text == original.atZone(zone).format(dateTimeFormat)) {
            return original
        }
        // 显示时间已被修改，按给定时区重新解析；不存在的本地时刻得到 null。
        return parseTime(text, zone)
    }

    fun babyError(
        name: String,
        birthDate: LocalDate?,
        today: LocalDate,
    ): String? {
        if (name.trim().isEmpty()) return "请填写宝宝昵称"
        // Length counts code points, so an emoji made of a surrogate pair counts as one character.
        if (name.trim().codePointCount(0, name.trim().length) > 32) {
            return "宝宝昵称请控制在32个字以内"
        }
        val parsed = birthDate ?: return "请按年-月-日填写有效的出生日期"
        // Accepted birth dates run from 1900-01-01 through today, inclusive.
        if (parsed > today) return "出生日期不能晚于今天"
        if (parsed < LocalDate.of(1900, 1, 1)) return "请核对出生年份"
        return null
    }

    fun error(
        record: Record,
        baby: Baby,
        now: Instant,
        zone: ZoneId,
    ): String? {
        if (record.babyId != baby.id) return "这条记录不属于当前宝宝"
        // The comparison is by calendar day in the zone, so any time on the birth date passes.
        if (record.start.atZone(zone).toLocalDate() < baby.birthDate) {
            return "记录时间不能早于宝宝出生日期"
        }
        if (record.start > now) return "记录时间不能晚于现在"
        if (record.note.codePointCount(0, record.note.length) > 500) {
            return "备注请控制在500个字以内"
        }
        // A missing amount becomes 0, which falls outside 1..2000.
        if (record.kind == RecordKind.FEED &&
            ((record.milkMl ?: 0) !in 1..2000 || record.milkKind == null)
        ) return "请填写1至2000毫升的奶量并选择奶类"
        if (record.kind == RecordKind.SLEEP &&
            (record.end == null || record.end <= record.start)
        ) return "醒来时间需要晚于入睡时间"
        // end is non-null here because the previous check already returned for a SLEEP record
        // without one.
        if (record.kind == RecordKind.SLEEP && record.end!! > now) {
            return "醒来时间不能晚于现在"
        }
        if (record.kind == RecordKind.DIAPER && record.diaperKind == null) {
            return "请选择尿布类型"
        }
        // The remaining checks require that fields belonging to other record kinds are empty.
        if (record.kind != RecordKind.SLEEP && record.end != null) {
            return "请重新填写记录时间"
        }
        if (record.kind != RecordKind.FEED &&
            (record.milkMl != null || record.milkKind != null)
        ) return "请重新填写记录内容"
        if (record.kind != RecordKind.DIAPER && record.diaperKind != null) {
            return "请重新选择记录类型"
        }
        return null
    }

}
