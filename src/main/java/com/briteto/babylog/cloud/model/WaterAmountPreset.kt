/*
 * Maps a stored water amount onto one of three fixed presets, trying the preset id first and then
 * the stored text against ids, labels and aliases.
 */
package com.briteto.babylog.cloud.model

enum class WaterAmountPreset(
    val id: String,
    val label: String,
    private val aliases: List<String>,
) {
    FEW_SIPS("fewSips", "几口", listOf("幾口", "How many?", "A few sips")),
    SMALL_AMOUNT("smallAmount", "少量", listOf("Small", "Small amount")),
    HALF_CUP("halfCup", "半杯", listOf("Half.", "Half", "Half a cup"));

    companion object {
        fun find(id: String?): WaterAmountPreset? = entries.firstOrNull { it.id == id }
        fun resolve(presetId: String?, storedValue: String?): WaterAmountPreset? {
            find(presetId)?.let { return it }
            val raw = storedValue?.trim()?.takeIf(String::isNotEmpty) ?: return null
            find(raw)?.let { return it }
            // The id match above is case-sensitive, but label and alias matching ignores case: a
            // stored "  half " trims to "half", matches no id, and returns HALF_CUP.
            return entries.firstOrNull { preset ->
                preset.label.equals(raw, ignoreCase = true) ||
                    preset.aliases.any { it.equals(raw, ignoreCase = true) }
            }
        }
    }
}
