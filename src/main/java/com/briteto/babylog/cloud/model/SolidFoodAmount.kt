/*
 * One preset solid-food amount, with alias spellings that amountPreset also accepts.
 */
package com.briteto.babylog.cloud.model

data class SolidFoodAmount(val id: String, val label: String, val aliases: List<String>)
