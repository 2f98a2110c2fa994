/*
 * Shows exact yyyy-MM-dd text as year 年, month 月, day 日 without changing the stored text; any
 * other text displays unchanged.
 */
package com.briteto.babylog.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Display-only 年/月/日 date grouping; the underlying text stays ISO-8601
 * (`yyyy-MM-dd`).
 */
object IsoDateDisplay : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Partial or differently shaped input, such as text mid-typing, keeps identity offsets,
        // since the fixed slices below need all ten characters in place.
        if (!text.text.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) return TransformedText(text, OffsetMapping.Identity)
        val value = text.text
        val transformed = "${value.substring(0, 4)}年${value.substring(5, 7)}月${value.substring(8, 10)}日"
        return TransformedText(AnnotatedString(transformed), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = offset.coerceIn(0, value.length)
            override fun transformedToOriginal(offset: Int) = offset.coerceIn(0, value.length)
        })
    }
}
