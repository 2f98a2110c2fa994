/*
 * Compares two JSON values by structure, matching numbers by value rather than by text, so 1, 1.0
 * and 1e0 are equal.
 */
package com.briteto.babylog.cloud.model

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun cloudJsonValueEquals(left: JsonElement?, right: JsonElement?): Boolean {
    // This exact check is the only path by which strings, booleans or two JSON nulls can be equal.
    if (left == right) return true
    // From here on, null or JsonNull on either side means unequal.
    if (left == null || right == null || left is JsonNull || right is JsonNull) return false
    return when {
        left is JsonObject && right is JsonObject -> {
            // Keys must match as sets, and then each value is compared recursively.
            left.keys == right.keys &&
                left.all { (key, value) ->
                    cloudJsonValueEquals(value, right[key])
                }
        }
        left is JsonArray && right is JsonArray -> {
            left.size == right.size &&
                left.indices.all { index ->
                    cloudJsonValueEquals(left[index], right[index])
                }
        }
        left is JsonPrimitive && right is JsonPrimitive -> {
            when {
                // A string never equals a number here, so "1" and 1 differ.
                left.isString || right.isString -> false
                // Literals such as true or false fail the number pattern and stay unequal unless
                // already matched exactly.
                !left.content.matches(jsonNumberLiteral) ||
                    !right.content.matches(jsonNumberLiteral) -> false
                else -> try {
                    // compareTo ignores scale, so 1.50 and 1.5 compare as 0.
                    BigDecimal(left.content).compareTo(BigDecimal(right.content)) == 0
                } catch (e: NumberFormatException) {
                    false
                } catch (e: ArithmeticException) {
                    false
                }
            }
        }
        else -> false
    }
}

// JSON number literal grammar; only primitives matching it are compared numerically.
private val jsonNumberLiteral = Regex(
    """-?(?:0|[1-9][0-9]*)(?:\.[0-9]+)?(?:[eE][+-]?[0-9]+)?""",
)
