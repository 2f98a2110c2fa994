/*
 * A key function that gives null for any item.
 */
package com.briteto.babylog.ui

private object RecordTimePresetItemNoKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
