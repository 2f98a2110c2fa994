/*
 * Formats measurements for display by rounding numbers to one decimal place, while passing text
 * that is not numeric through.
 */
package com.briteto.babylog.ui

import java.math.BigDecimal
import java.math.RoundingMode

/** 展示用：保留一位小数并去掉尾零，如 3.10/3.100 收敛为 3.1；非有限值显示为破折号。 */
fun displayMeasurement(value: Double): String =
    if (value.isFinite()) BigDecimal.valueOf(value)
        .setScale(1, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
    else "—"

/**
 * Strings that do not parse as a Double are returned unchanged.
 */
fun displayMeasurement(value: String): String =
    value.toDoubleOrNull()?.let(::displayMeasurement) ?: value
