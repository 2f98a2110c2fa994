/*
 * Lists the three plan request operations with the strings used on the wire.
 */
package com.briteto.babylog.cloud.supplements

enum class SupplementPlanOperation(val wireValue: String) {
    CREATE("create"), ADJUST("adjust"), END("end")
}
