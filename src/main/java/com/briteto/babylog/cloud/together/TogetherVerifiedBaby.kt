/*
 * Pairs a cloud baby with a role string; toString shows only the role.
 */
package com.briteto.babylog.cloud.together

import com.briteto.babylog.cloud.model.CloudBaby

data class TogetherVerifiedBaby(
    val baby: CloudBaby,
    val role: String,
) {
    override fun toString(): String = "TogetherVerifiedBaby(role=$role, contents=redacted)"
}
