/*
 * Nursing sides, each carrying the title string shown for it.
 */
package com.briteto.babylog.cloud.records

enum class NursingSide(val title:String){
    LEFT("左侧"),
    RIGHT("右侧"),
    UNSPECIFIED("未分侧")
}
