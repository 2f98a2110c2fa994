/*
 * Pairs vaccine plans with a role; owner, admin and member roles can manage.
 */
package com.briteto.babylog.cloud.growth

data class VaccinePlanSnapshot(val plans: List<VaccinePlan>, val role: String) { val canManage: Boolean get() = role in setOf("owner", "admin", "member") }
